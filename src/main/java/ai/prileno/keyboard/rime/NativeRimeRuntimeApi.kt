/*
 * Abstracts the native deploy call so NativeRimeRuntime can take another implementation.
 */
package ai.prileno.keyboard.rime

interface NativeRimeRuntimeApi {
    fun deploy(options: NativeRimeRuntimeOptions): NativeRimeDeployApiResult
}
