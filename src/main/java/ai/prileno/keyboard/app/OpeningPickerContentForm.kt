/*
 * Picker area states; OpeningOverlaySpec.pickerContentForm selects one by priority order.
 */
package ai.prileno.keyboard.app

enum class OpeningPickerContentForm {
    ReadingImage,
    LoadingPhotoLibrary,
    SelectedImageWithPhotoRail,
    RecentPhotoRail,
    PermissionRequest,
    LimitedEmpty,
    EmptyPhotoLibrary,
    PermissionDenied
}
