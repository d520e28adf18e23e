/*
 * Carries out the Os file calls of the durable file code on the host's real file system during
 * Robolectric tests. open records each descriptor it returns in a shared map, together with its
 * path and, for a regular file, a RandomAccessFile. read, write, fsync and fstat look the
 * descriptor up in that map and fail with EBADF when it is not there. close removes the descriptor
 * from the map and releases the handle. Failures come back as ErrnoException with the matching
 * errno, except where the java.nio calls throw their own exceptions.
 */
package ai.prileno.keyboard.rime

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor
import java.io.RandomAccessFile
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFileAttributes

/**
 * Robolectric's own Os stand-in reports a missing path as present and leaves read, write, fsync,
 * rename and remove without effect. This one does the file calls of AndroidDurableFileOps on the
 * real file system, so the patch store works as it does on a device.
 */
@Implements(Os::class)
class ShadowFileOs {
    /**
     * file is null for a directory; such a descriptor supports fstat, fsync and close, while read
     * and write fail its checkNotNull with IllegalStateException.
     */
    private class Opened(val path: Path, val file: RandomAccessFile?)

    companion object {
        /**
         * Entries stay in this map until close removes them, so a descriptor that is never closed
         * keeps its file open.
         */
        private val opened = HashMap<FileDescriptor, Opened>()

        @JvmStatic
        @Implementation
        fun lstat(path: String): StructStat = stat(Paths.get(path))

        @JvmStatic
        @Implementation
        fun fstat(fd: FileDescriptor): StructStat = stat(descriptor(fd).path)

        @JvmStatic
        @Implementation
        fun open(path: String, flags: Int, mode: Int): FileDescriptor {
            val file = Paths.get(path)
            // With O_NOFOLLOW, a symbolic link at the path fails with ELOOP before anything is
            // created.
            if (flags and OsConstants.O_NOFOLLOW != 0 && Files.isSymbolicLink(file)) fail("open", OsConstants.ELOOP)
            // O_CREAT together with O_EXCL creates the file in one step and fails with EEXIST if
            // it already exists; O_CREAT alone leaves creation to RandomAccessFile in rw mode.
            if (flags and OsConstants.O_CREAT != 0 && flags and OsConstants.O_EXCL != 0) {
                try {
                    Files.createFile(file)
                } catch (_: FileAlreadyExistsException) {
                    fail("open", OsConstants.EEXIST)
                }
            }
            // Without O_CREAT, a missing path gives ENOENT.
            if (flags and OsConstants.O_CREAT == 0 && !Files.exists(file)) fail("open", OsConstants.ENOENT)
            // A directory is opened only to be synced: it gets a descriptor of its own.
            if (Files.isDirectory(file)) return FileDescriptor().also { opened[it] = Opened(file, null) }
            // Every access mode other than O_RDONLY, O_WRONLY included, opens read-write, since
            // RandomAccessFile has no write-only mode.
            val access = if (flags and OsConstants.O_ACCMODE == OsConstants.O_RDONLY) "r" else "rw"
            val handle = RandomAccessFile(file.toFile(), access)
            // The descriptor handed out is the RandomAccessFile's own, which is why close must
            // find it in the map to release the handle.
            return handle.fd.also { opened[it] = Opened(file, handle) }
        }

        /**
         * RandomAccessFile returns -1 at end of file; coercing it to 0 gives the end-of-file
         * result that POSIX read returns.
         */
        @JvmStatic
        @Implementation
        fun read(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int =
            checkNotNull(descriptor(fd).file).read(bytes, byteOffset, byteCount).coerceAtLeast(0)

        @JvmStatic
        @Implementation
        fun write(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int {
            checkNotNull(descriptor(fd).file).write(bytes, byteOffset, byteCount)
            // RandomAccessFile.write either writes the whole range or throws, so byteCount is
            // always the number of bytes written.
            return byteCount
        }

        @JvmStatic
        @Implementation
        fun fsync(fd: FileDescriptor) {
            // A directory has no file, so syncing it does nothing.
            descriptor(fd).file?.fd?.sync()
        }

        @JvmStatic
        @Implementation
        fun close(fd: FileDescriptor) {
            // Closing a descriptor that is not in the map does nothing.
            opened.remove(fd)?.file?.close()
        }

        @JvmStatic
        @Implementation
        fun rename(oldPath: String, newPath: String) {
            // ATOMIC_MOVE with REPLACE_EXISTING swaps in the target in one step, as POSIX rename
            // does; where the file system cannot move atomically, Files.move throws
            // AtomicMoveNotSupportedException instead.
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }

        @JvmStatic
        @Implementation
        fun remove(path: String) {
            // Files.delete also removes an empty directory, and on a missing path it throws
            // NoSuchFileException rather than ErrnoException.
            Files.delete(Paths.get(path))
        }

        private fun descriptor(fd: FileDescriptor): Opened = opened[fd] ?: fail("fd", OsConstants.EBADF)

        private fun stat(path: Path): StructStat {
            val attributes = try {
                // NOFOLLOW_LINKS reports a link itself rather than its target; on a file system
                // without POSIX attributes, readAttributes throws UnsupportedOperationException.
                Files.readAttributes(path, PosixFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            } catch (_: NoSuchFileException) {
                // The errno carries the name lstat even when fstat made the call.
                fail("lstat", OsConstants.ENOENT)
            }
            // Any other file type, such as a socket, gets type bits 0.
            val type = when {
                attributes.isSymbolicLink -> OsConstants.S_IFLNK
                attributes.isDirectory -> OsConstants.S_IFDIR
                attributes.isRegularFile -> OsConstants.S_IFREG
                else -> 0
            }
            // PosixFilePermission ordinals run from OWNER_READ at 0 to OTHERS_EXECUTE at 8, so
            // ordinal n becomes bit 8-n. For example, rw-r--r-- sums to 256+128+32+4 = 420, which
            // is octal 644.
            val permissions = attributes.permissions().sumOf { 1 shl (8 - it.ordinal) }
            // Only the mode, the size and the mtime in whole seconds are real; the link count is
            // 1, and device, inode, owner, atime, ctime and block fields are 0.
            return StructStat(
                0, 0, type or permissions, 1, 0, 0, 0, attributes.size(), 0,
                attributes.lastModifiedTime().toMillis() / 1000, 0, 0, 0,
            )
        }

        private fun fail(call: String, errno: Int): Nothing = throw ErrnoException(call, errno)
    }
}
