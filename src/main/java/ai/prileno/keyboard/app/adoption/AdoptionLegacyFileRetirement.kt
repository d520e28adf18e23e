/*
 * Retires a database file and its -wal, -shm and -journal siblings in three phases. inventory()
 * hashes each present file into an Inventory. quarantineAll() atomically renames each inventoried
 * file to a quarantine name in the same directory, and deleteQuarantines() removes those names.
 * Inventory encodes to a versioned, pipe-separated string that can be stored between phases and
 * decoded later. Each phase re-hashes the files and throws on any mismatch, syncs the directory
 * after each rename or delete, and skips roles already handled when re-run after an interrupted
 * pass.
 */
package ai.prileno.keyboard.app.adoption

import android.system.Os
import android.system.OsConstants
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Retires the legacy database file family by moving each file into a quarantine name and
 * later deleting it, checking every step against an inventory of SHA-256 digests.
 */
internal class AdoptionLegacyFileRetirement(
    private val databasePath: File,
    private val syncParent: (File) -> Unit = ::fsyncDirectory,
) {
    /** Digest of every legacy file role, or null where the file was absent. */
    data class Inventory(
        val entries: List<InventoryEntry>,
    ) {
        init {
            // Entries must list every role exactly once, in enum order (Main, Wal, Shm, Journal),
            // because encode and decode match fields to roles by position.
            require(entries.map { it.role } == LegacyFileRole.entries)
            entries.mapNotNull { it.sha256 }.forEach { digest ->
                require(SHA256.matches(digest))
            }
        }

        fun encode(): String =
            buildString {
                // For example, with only the main file present the result is
                // "legacy-files-v1|main:<64 hex digits>|wal:absent|shm:absent|journal:absent".
                append(INVENTORY_VERSION)
                entries.forEach { entry ->
                    append('|')
                    append(entry.role.wireName)
                    append(':')
                    append(entry.sha256 ?: ABSENT)
                }
            }

        companion object {
            fun decode(raw: String): Inventory {
                val fields = raw.split('|')
                // One version field plus one field per role gives five fields. A valid digest
                // never contains '|', because init only accepts 64 lowercase hex characters.
                require(fields.size == LegacyFileRole.entries.size + 1)
                require(fields.first() == INVENTORY_VERSION)
                val inventory =
                    Inventory(
                        entries =
                            LegacyFileRole.entries.mapIndexed { index, role ->
                                val field = fields[index + 1]
                                val prefix = "${role.wireName}:"
                                require(field.startsWith(prefix))
                                val value = field.removePrefix(prefix)
                                // The ABSENT marker maps back to null. Any other value must pass
                                // the SHA256 regex in init, or construction throws.
                                InventoryEntry(role, value.takeUnless { it == ABSENT })
                            },
                    )
                // Only the canonical encoding is accepted.
                require(inventory.encode() == raw)
                return inventory
            }
        }
    }

    data class InventoryEntry(
        val role: LegacyFileRole,
        val sha256: String?,
    )

    enum class LegacyFileRole(
        val wireName: String,
        val suffix: String,
    ) {
        /**
         * Main has an empty suffix, so source(Main) is the database path itself.
         */
        Main(wireName = "main", suffix = ""),
        Wal(wireName = "wal", suffix = "-wal"),
        Shm(wireName = "shm", suffix = "-shm"),
        Journal(wireName = "journal", suffix = "-journal"),
    }

    fun inventory(): Inventory {
        // A leftover quarantine name means an earlier retirement pass already started, so no new
        // inventory is taken over it.
        quarantineFiles().forEach { quarantine ->
            check(!quarantine.exists()) { "legacy Adoption quarantine exists before inventory" }
        }
        return Inventory(
            entries =
                LegacyFileRole.entries.map { role ->
                    val source = source(role)
                    // Absent files get a null digest, which the later phases treat as "must stay
                    // absent under both names".
                    InventoryEntry(role, source.takeIf(File::exists)?.sha256())
                },
        )
    }

    fun quarantineAll(
        inventory: Inventory,
        afterMove: (LegacyFileRole) -> Unit = {},
    ) {
        inventory.entries.forEach { entry ->
            val source = source(entry.role)
            val quarantine = quarantine(entry.role)
            if (entry.sha256 == null) {
                check(!source.exists() && !quarantine.exists()) {
                    "legacy Adoption file appeared after absent inventory"
                }
                return@forEach
            }
            // The source and its quarantine must never exist together, since either one alone
            // identifies which step was reached.
            check(!source.exists() || !quarantine.exists()) {
                "legacy Adoption file reappeared during retirement"
            }
            // A quarantine with no source means this role was moved in an earlier, interrupted
            // run. Its content is verified and the move is skipped.
            if (quarantine.exists()) {
                check(!source.exists()) { "legacy Adoption retirement namespace conflict" }
                check(quarantine.sha256() == entry.sha256) {
                    "legacy Adoption quarantine changed after inventory"
                }
                return@forEach
            }
            check(source.exists()) {
                "legacy Adoption inventoried file disappeared before quarantine"
            }
            check(source.sha256() == entry.sha256) {
                "legacy Adoption database changed after inventory"
            }
            // The directory is synced before afterMove runs, so the rename is durable by the time
            // the caller is told about it.
            moveAtomically(source, quarantine)
            syncParent(parent())
            check(!source.exists() && quarantine.exists() && quarantine.sha256() == entry.sha256) {
                "legacy Adoption quarantine publication failed"
            }
            afterMove(entry.role)
        }
    }

    fun deleteQuarantines(
        inventory: Inventory,
        afterDelete: (LegacyFileRole) -> Unit = {},
    ) {
        // Every source must already be gone, which holds only once quarantineAll has finished for
        // all roles.
        sourceFiles().forEach { source ->
            check(!source.exists()) { "legacy Adoption source reappeared after quarantine" }
        }
        inventory.entries.forEach { entry ->
            val quarantine = quarantine(entry.role)
            if (entry.sha256 == null) {
                check(!quarantine.exists()) { "legacy Adoption absent file gained quarantine" }
                return@forEach
            }
            // A missing quarantine means this role was deleted in an earlier pass.
            if (!quarantine.exists()) return@forEach
            check(quarantine.sha256() == entry.sha256) {
                "legacy Adoption quarantine changed before deletion"
            }
            // A false return from delete() is accepted only if the file is gone anyway.
            check(quarantine.delete() || !quarantine.exists()) {
                "legacy Adoption quarantine deletion failed"
            }
            syncParent(parent())
            afterDelete(entry.role)
        }
        // This check covers both the source and the quarantine name of every role.
        check(allFilesAreAbsent()) { "legacy Adoption retirement cleanup incomplete" }
    }

    fun allFilesAreAbsent(): Boolean =
        sourceFiles().none(File::exists) && quarantineFiles().none(File::exists)

    fun hasAnySourceFile(): Boolean = sourceFiles().any(File::exists)

    private fun source(role: LegacyFileRole): File =
        File(databasePath.path + role.suffix)

    /**
     * For example, with databasePath /data/app.db and role Wal, the source is /data/app.db-wal and
     * the quarantine is /data/app.db.adoption-retiring-v1-wal. Both sit in one directory, so the
     * move is a rename.
     */
    private fun quarantine(role: LegacyFileRole): File =
        File(parent(), "${databasePath.name}.adoption-retiring-v1-${role.wireName}")

    private fun sourceFiles(): List<File> = LegacyFileRole.entries.map(::source)

    private fun quarantineFiles(): List<File> = LegacyFileRole.entries.map(::quarantine)

    /**
     * Throws if databasePath has no parent component, such as a bare relative file name.
     */
    private fun parent(): File = requireNotNull(databasePath.parentFile)

    private companion object {
        const val ABSENT = "absent"
        const val INVENTORY_VERSION = "legacy-files-v1"
        val SHA256 = Regex("^[0-9a-f]{64}$")

        fun moveAtomically(source: File, destination: File) {
            check(!destination.exists()) { "legacy Adoption quarantine already exists" }
            // ATOMIC_MOVE makes Files.move throw instead of falling back to copy-and-delete when
            // an atomic rename is impossible.
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
        }

        fun fsyncDirectory(directory: File) {
            // The directory is opened read-only and fsynced so that its entry changes (renames and
            // unlinks) are persisted.
            val descriptor = Os.open(directory.path, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(descriptor)
            } finally {
                Os.close(descriptor)
            }
        }

        fun File.sha256(): String {
            val digest = MessageDigest.getInstance("SHA-256")
            BufferedInputStream(FileInputStream(this)).use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at end of stream, which ends the loop.
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Java's %02x formats each byte, including negative ones, as two lowercase hex digits.
            // The 32-byte digest therefore becomes the 64 characters the SHA256 regex requires.
            return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
        }
    }
}
