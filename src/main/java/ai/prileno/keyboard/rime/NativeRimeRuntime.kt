/*
 * Loads the native library, checks that the prepared shared-support data on disk matches the
 * expected identity, then asks the native API to deploy. Success is accepted only when the
 * returned receipt names the same runtime identity as the options that were sent. Every failure
 * becomes a Failed result with a cause: library load errors give NativeUnavailable, unusable data
 * gives DataUnavailable, and a deploy call that throws or returns a mismatched receipt gives
 * Uncertain.
 */
package ai.prileno.keyboard.rime

import java.io.File

class NativeRimeRuntime(
    private val libraryName: String = "rime_jni",
    private val api: NativeRimeRuntimeApi = JniNativeRimeRuntimeApi(),
    private val loadLibrary: (String) -> Unit = System::loadLibrary,
) {
    fun deploy(
        preparedRuntime: RimePreparedRuntime,
        distributionVersion: String,
    ): RimeNativeDeployResult {
        try {
            // The library is loaded before the data is checked, so a missing library is reported
            // even when the data is also unusable.
            loadLibrary(libraryName)
        } catch (_: RuntimeException) {
            return RimeNativeDeployResult.Failed(RimeNativeDeployFailure.NativeUnavailable)
        } catch (_: LinkageError) {
            return RimeNativeDeployResult.Failed(RimeNativeDeployFailure.NativeUnavailable)
        }
        if (!preparedRuntime.isDeployable()) {
            return RimeNativeDeployResult.Failed(RimeNativeDeployFailure.DataUnavailable)
        }

        val options = NativeRimeRuntimeOptions.from(preparedRuntime, distributionVersion)
        val result = try {
            api.deploy(options)
        } catch (_: RuntimeException) {
            return RimeNativeDeployResult.Failed(RimeNativeDeployFailure.Uncertain)
        } catch (_: LinkageError) {
            return RimeNativeDeployResult.Failed(RimeNativeDeployFailure.Uncertain)
        }
        return when (result) {
            is NativeRimeDeployApiResult.Succeeded -> if (
                result.receipt.runtimeIdentity == options.runtimeIdentity
            ) {
                RimeNativeDeployResult.Succeeded(options, result.receipt)
            } else {
                RimeNativeDeployResult.Failed(RimeNativeDeployFailure.Uncertain)
            }
            is NativeRimeDeployApiResult.Failed -> RimeNativeDeployResult.Failed(result.failure)
        }
    }

    private fun RimePreparedRuntime.isDeployable(): Boolean {
        val directory = paths.sharedSupport
        if (!directory.isDirectory) return false
        val manifest = File(directory, "agent_rime_bundle.manifest.json")
        if (!manifest.isFile) return false

        // Any exception from reading or parsing yields null, which cannot equal the non-null
        // expected identity, so the data counts as not deployable.
        val validation = try {
            RimeSharedSupportManifest.parse(manifest.readText()).identity
        } catch (_: Exception) {
            null
        }

        return validation == sharedSupportIdentity
    }
}
