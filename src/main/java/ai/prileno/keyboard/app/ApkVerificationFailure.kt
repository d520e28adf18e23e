/*
 * Kinds of APK verification failure, carried by ApkVerificationException so callers can tell them
 * apart.
 */
package ai.prileno.keyboard.app

enum class ApkVerificationFailure {
    InvalidMetadata,
    MissingFile,
    SizeMismatch,
    HashMismatch,
    UnreadablePackage,
    PackageMismatch,
    VersionNameMismatch,
    VersionCodeMismatch,
    NotAnUpgrade,
    SignerMismatch,
    PromotionFailed,
}
