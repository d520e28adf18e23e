package ai.prileno.keyboard.rime

/** Owner-thread binding delegates to JNI, so binding has no local failure-marker state. */
internal class JniNativeRimeOwnerThreadApi : NativeRimeOwnerThreadApi {
    /**
     * The result comes straight from native code; nothing is recorded here on failure.
     */
    override fun bindOwnerThread(): Boolean =
        nativeBindOwnerThread()

    override fun releaseOwnerThread(): Boolean =
        nativeReleaseOwnerThread()

    private external fun nativeBindOwnerThread(): Boolean
    private external fun nativeReleaseOwnerThread(): Boolean
}
