/*
 * Provides durable file operations built directly on POSIX calls through android.system.Os, and
 * refuses anything that is not the expected kind of entry. Every check starts with lstat, so a
 * symbolic link at the path counts as neither a directory nor a regular file and fails. Reads open
 * with O_NOFOLLOW and re-check the opened descriptor. Writes go to a fresh temporary file that is
 * fsynced and then renamed over the target. Replacements and deletions end by fsyncing the parent
 * directory, so the change to the directory entry is itself made durable.
 */
package ai.prileno.keyboard.rime

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor

internal object AndroidDurableFileOps : DurableFileOps {
    override fun requireDirectory(directory: File) {
        // lstat does not follow links, so a symlink that points at a directory still fails the
        // S_ISDIR check.
        val stats = directory.lstatOrNull()
            ?: error("Required directory is missing: $directory")
        if (!OsConstants.S_ISDIR(stats.st_mode)) {
            error("Path is not a directory: $directory")
        }
    }

    override fun requireDirectoryIfPresent(directory: File): Boolean {
        // Returns false only when nothing exists at the path; any other kind of existing entry
        // throws rather than being treated as absent.
        val stats = directory.lstatOrNull() ?: return false
        if (!OsConstants.S_ISDIR(stats.st_mode)) {
            error("Path is not a directory: $directory")
        }
        return true
    }

    override fun readRegularFileOrNull(file: File): ByteArray? {
        val stats = file.lstatOrNull() ?: return null
        if (!OsConstants.S_ISREG(stats.st_mode)) {
            error("Path is not a regular file: $file")
        }
        // If the path is swapped for a symlink after the lstat above, O_NOFOLLOW makes this open
        // fail. A swap to another non-regular entry is caught by the fstat on the opened
        // descriptor.
        val descriptor = Os.open(
            file.path,
            OsConstants.O_RDONLY or OsConstants.O_CLOEXEC or OsConstants.O_NOFOLLOW,
            0,
        )
        return descriptor.use {
            val opened = Os.fstat(it)
            if (!OsConstants.S_ISREG(opened.st_mode)) {
                error("Opened path is not a regular file: $file")
            }
            val content = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                // Reads in 8192-byte chunks until Os.read returns 0 at end of file; a negative
                // count is raised as an error, not retried.
                val read = Os.read(it, buffer, 0, buffer.size)
                if (read == 0) {
                    break
                }
                if (read > 0) {
                    content.write(buffer, 0, read)
                } else {
                    error("Unable to make progress reading $file")
                }
            }
            content.toByteArray()
        }
    }

    override fun replaceRegularFileAtomically(file: File, content: ByteArray) {
        val parent = checkNotNull(file.parentFile)
        requireDirectory(parent)
        val existing = file.lstatOrNull()
        if (existing != null && !OsConstants.S_ISREG(existing.st_mode)) {
            error("Path is not a regular file: $file")
        }
        // The temporary file sits in the same directory so that the rename stays on one file
        // system. The leading dot, nanoTime and thread identity hash make a name clash unlikely,
        // and O_EXCL below fails rather than reuse an existing file.
        val temporary = File(
            parent,
            ".${file.name}.${System.nanoTime()}.${System.identityHashCode(Thread.currentThread())}.tmp",
        )
        var descriptor: FileDescriptor? = null
        try {
            descriptor = Os.open(
                temporary.path,
                OsConstants.O_CREAT or
                    OsConstants.O_EXCL or
                    OsConstants.O_WRONLY or
                    OsConstants.O_CLOEXEC or
                    OsConstants.O_NOFOLLOW,
                OWNER_READ_WRITE,
            )
            var offset = 0
            while (offset < content.size) {
                val written = Os.write(descriptor, content, offset, content.size - offset)
                if (written <= 0) {
                    error("Unable to make progress writing $temporary")
                }
                offset += written
            }
            // Flushes the data before the rename, so the new contents are on disk before the
            // target name points at them.
            Os.fsync(descriptor)
            // The variable is cleared before closing so the finally block does not close the
            // descriptor a second time if Os.close throws.
            val toClose = descriptor
            descriptor = null
            Os.close(toClose)
            // The rename replaces the target in one step, so a reader sees either the old content
            // or the new. The parent directory fsync that follows persists the new entry.
            Os.rename(temporary.path, file.path)
            syncDirectory(parent)
        } finally {
            descriptor?.let { runCatching { Os.close(it) } }
            // After a successful rename the temporary path no longer exists, so nothing is
            // removed. After any earlier failure the partial temporary file is deleted, with
            // errors suppressed so that the original exception propagates.
            runCatching {
                if (temporary.lstatOrNull() != null) {
                    Os.remove(temporary.path)
                }
            }
        }
    }

    override fun deleteRegularFileIfPresent(file: File) {
        val parent = checkNotNull(file.parentFile)
        val existing = file.lstatOrNull()
        if (existing != null) {
            if (!OsConstants.S_ISREG(existing.st_mode)) {
                error("Path is not a regular file: $file")
            }
            Os.remove(file.path)
        }
        // Syncs the directory even when the file was already absent, then a second lstat confirms
        // the entry is gone.
        syncDirectory(parent)
        if (file.lstatOrNull() != null) {
            error("Path still exists after deletion: $file")
        }
    }

    private fun File.lstatOrNull(): StructStat? =
        try {
            Os.lstat(path)
        } catch (error: ErrnoException) {
            // Only ENOENT maps to null; permission and other errno failures are rethrown, so
            // callers cannot mistake them for a missing file.
            if (error.errno == OsConstants.ENOENT) {
                null
            } else {
                throw error
            }
        }

    private fun syncDirectory(directory: File) {
        val descriptor = Os.open(
            directory.path,
            OsConstants.O_RDONLY or OsConstants.O_CLOEXEC,
            0,
        )
        descriptor.use {
            if (!OsConstants.S_ISDIR(Os.fstat(it).st_mode)) {
                error("Opened path is not a directory: $directory")
            }
            Os.fsync(it)
        }
    }

    /**
     * Closes the descriptor even when the block throws; if Os.close throws in the finally block,
     * that exception replaces the block's.
     */
    private inline fun <T> FileDescriptor.use(block: (FileDescriptor) -> T): T =
        try {
            block(this)
        } finally {
            Os.close(this)
        }

    private const val OWNER_READ_WRITE = 0x180
}
