/*
 * Holds the native library name and the exported JNI function names the Kotlin classes bind to.
 * Each symbol follows the JNI naming form Java_, then the package with dots as underscores, then
 * the class, then the method. Renaming a package, class or native method therefore means changing
 * the matching string here and the native export.
 */
package ai.prileno.keyboard.rime

object NativeRimeJniContract {
    /**
     * This is the default name NativeRimeOwnerThreadBinding passes to System.loadLibrary, which on
     * Android looks for librime_jni.so.
     */
    const val libraryName = "rime_jni"

    /**
     * Deploy is reached through JniNativeRimeRuntimeApi, a different class from the owner-thread
     * and session entry points below.
     */
    const val nativeDeployRuntimeSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeRuntimeApi_nativeDeployRuntime"

    /**
     * Bind and release form a pair on JniNativeRimeOwnerThreadApi, and
     * NativeRimeOwnerThreadBinding calls both of them.
     */
    const val nativeBindOwnerThreadSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeOwnerThreadApi_nativeBindOwnerThread"

    const val nativeReleaseOwnerThreadSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeOwnerThreadApi_nativeReleaseOwnerThread"

    /**
     * All session entry points sit on JniNativeRimeSessionApi, so these symbols share one prefix
     * and differ only in the method name.
     */
    const val nativeCreateSessionSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeCreateSession"

    const val nativeCloseSessionSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeCloseSession"

    const val nativeSessionContextSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeContext"

    const val nativeSessionCandidateListSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeCandidateList"

    const val nativeChangeCandidatePageSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeChangeCandidatePage"

    const val nativeSelectCandidateOnCurrentPageSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeSelectCandidateOnCurrentPage"

    const val nativeSelectCandidateSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeSelectCandidate"

    const val nativeSetInputSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeSetInput"

    const val nativeSetRawCaretSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeSetRawCaret"

    const val nativeClearCompositionSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeClearComposition"

    const val nativeProcessKeySymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeProcessKey"

    const val nativeConsumeCommitTextSymbol =
        "Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeConsumeCommitText"

    /**
     * This holds the same text as libraryName.
     */
    const val cmakeTargetName = "rime_jni"
}
