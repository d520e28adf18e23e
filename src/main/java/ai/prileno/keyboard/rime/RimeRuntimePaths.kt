/*
 * Derives a fixed directory layout from one root: shared support with its prebuilt build folder,
 * user data with its staging build folder, and logs.
 */
package ai.prileno.keyboard.rime

import java.io.File

data class RimeRuntimePaths(val root: File) {
    val sharedSupport = File(root, "SharedSupport")
    val userData = File(root, "UserData")
    val prebuiltData = File(sharedSupport, "build")
    val staging = File(userData, "build")
    val logs = File(root, "Logs")

    fun requiredDirectories(): List<File> = listOf(root, sharedSupport, userData, prebuiltData, staging, logs)

    companion object {
        // Places the tree in a "Rime" folder under the given directory.
        fun underNoBackupRoot(noBackupRoot: File) = RimeRuntimePaths(File(noBackupRoot, "Rime"))
    }
}
