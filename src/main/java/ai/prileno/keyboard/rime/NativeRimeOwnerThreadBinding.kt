/*
 * Binds or releases the current thread through the native API after loading the library once, and
 * a failed load or a thrown call yields false.
 */
package ai.prileno.keyboard.rime

import kotlin.LazyThreadSafetyMode

internal class NativeRimeOwnerThreadBinding(
    private val libraryName: String = NativeRimeJniContract.libraryName,
    private val api: NativeRimeOwnerThreadApi = JniNativeRimeOwnerThreadApi(),
    private val loadLibrary: (String) -> Unit = System::loadLibrary,
) : RimeOwnerThreadBinding {
    /**
     * The load runs at most once across threads, and a failed load is kept, so later calls return
     * false without retrying.
     */
    private val nativeLoaded: Boolean by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        runCatching { loadLibrary(libraryName) }.isSuccess
    }

    override fun bindCurrentThread(): Boolean =
        nativeLoaded && runCatching { api.bindOwnerThread() }.getOrDefault(false)

    override fun releaseCurrentThread(): Boolean =
        nativeLoaded && runCatching { api.releaseOwnerThread() }.getOrDefault(false)
}
