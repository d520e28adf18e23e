/*
 * Photo-library permission states shown at the opening-line entry point.
 */
package ai.prileno.keyboard.app

/**
 * 开场白入口的相册权限可见态。
 */
internal enum class AndroidOpeningPhotoAccess {
  Unknown,
  Full,
  Limited,
  Denied,
}
