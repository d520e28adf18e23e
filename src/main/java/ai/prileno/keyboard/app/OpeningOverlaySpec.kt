/*
 * Supplies the opening-line overlay's dp sizes, fixed labels and stateless decision functions. The
 * functions choose the action card mode, the picker content form, the subtitle, the generate
 * button title and whether send is enabled. Each result comes only from the arguments, so callers
 * pass the current UI state on every call. In the `when` functions, the first matching branch
 * decides the result.
 */
package ai.prileno.keyboard.app

internal object OpeningOverlaySpec {
    const val HEADER_SUBTITLE_SPACING_DP = 4
    const val SUBTITLE_HEIGHT_DP = 18
    const val SUBTITLE_ACTION_SPACING_DP = 8
    const val SELECTED_ACTION_SPACING_DP = 8
    const val SELECTED_ACTION_BUTTON_WIDTH_DP = 86
    const val SELECTED_ACTION_CARD_VERTICAL_PADDING_DP = 9
    const val SELECTED_ACTION_CARD_HORIZONTAL_PADDING_DP = 12
    const val DENIED_ACTION_LABEL = "设置相册权限"
    const val LIMITED_EMPTY_ACTION_LABEL = "添加图片"
    const val PERMISSION_REQUEST_ACTION_LABEL = "允许访问相册"
    const val deniedPhotoLibraryText = "开启相册权限，体验解读图片功能"

    /**
     * Each action pairs a stable id ("upload", "clipboard") with its display label, so callers can
     * match on the id rather than the text.
     */
    val pickerActions: List<OpeningOverlayAction> = listOf(
        OpeningOverlayAction("upload", "\u4e0a\u4f20\u56fe\u7247"),
        OpeningOverlayAction("clipboard", "\u7c98\u8d34\u526a\u8d34\u677f")
    )

    /**
     * Result-stage actions, keyed by the ids "regenerate" and "send".
     */
    val resultActions: List<OpeningOverlayAction> = listOf(
        OpeningOverlayAction("regenerate", "\u6362\u4e00\u6279"),
        OpeningOverlayAction("send", "\u53d1 \u9001")
    )

    /**
     * Shows a shorter subtitle once a candidate is selected, and a longer one otherwise.
     */
    fun subtitle(hasSelectedCandidate: Boolean): String {
        return if (hasSelectedCandidate) {
            "\u9009\u62e9\u5f00\u573a\u767d"
        } else {
            "\u89e3\u8bfb\u56fe\u7247\uff0c\u751f\u6210\u9002\u5408\u7684\u5f00\u573a\u767d"
        }
    }

    fun actionCardMode(
        hasImage: Boolean,
        hasResults: Boolean
    ): OpeningActionCardMode {
        // Results outrank an image, so hasImage=true with hasResults=true gives HiddenForResults;
        // Picker appears only when both are false.
        return when {
            hasResults -> OpeningActionCardMode.HiddenForResults
            hasImage -> OpeningActionCardMode.SourceSelected
            else -> OpeningActionCardMode.Picker
        }
    }

    fun generateTitle(isGenerating: Boolean): String = if (isGenerating) "停止生成" else "生成开场白"

    fun emptyPhotoLibraryText(access: AndroidOpeningPhotoAccess): String {
        // Only Limited access gets the first text; Denied and Unknown both fall through to the
        // second.
        return if (access == AndroidOpeningPhotoAccess.Limited) {
            "\u6dfb\u52a0\u9700\u8981\u89e3\u8bfb\u7684\u7167\u7247"
        } else {
            "\u76f8\u518c\u91cc\u8fd8\u6ca1\u6709\u622a\u56fe\uff0c\u590d\u5236\u4e00\u5f20\u4e5f\u80fd\u7528"
        }
    }

    /**
     * Send is enabled only when all three conditions hold; for example, a selected candidate with
     * canSend=true while generating still gives false.
     */
    fun resultSendEnabled(
        hasSelectedCandidate: Boolean,
        canSend: Boolean,
        isGenerating: Boolean
    ): Boolean = hasSelectedCandidate && canSend && !isGenerating

    fun pickerContentForm(
        hasImage: Boolean,
        isReadingImage: Boolean,
        isLoadingPhotoLibrary: Boolean,
        photoAccess: AndroidOpeningPhotoAccess,
        recentPhotoCount: Int
    ): OpeningPickerContentForm {
        // Branch order sets priority: reading and loading outrank everything. Denied shows
        // PermissionDenied only without an image, so an image under Denied access gives
        // SelectedImageWithPhotoRail. Any recent photo outranks Unknown access, so Unknown with
        // count 3 gives RecentPhotoRail, while Unknown with count 0 gives PermissionRequest.
        return when {
            isReadingImage -> OpeningPickerContentForm.ReadingImage
            isLoadingPhotoLibrary -> OpeningPickerContentForm.LoadingPhotoLibrary
            photoAccess == AndroidOpeningPhotoAccess.Denied && !hasImage -> OpeningPickerContentForm.PermissionDenied
            hasImage -> OpeningPickerContentForm.SelectedImageWithPhotoRail
            recentPhotoCount > 0 -> OpeningPickerContentForm.RecentPhotoRail
            photoAccess == AndroidOpeningPhotoAccess.Unknown -> OpeningPickerContentForm.PermissionRequest
            photoAccess == AndroidOpeningPhotoAccess.Limited -> OpeningPickerContentForm.LimitedEmpty
            else -> OpeningPickerContentForm.EmptyPhotoLibrary
        }
    }

    const val RECENT_PHOTO_LIMIT = 24
    const val ACTION_CARD_HEIGHT_DP = 87
    const val PHOTO_STRIP_HEIGHT_DP = 76
    const val THUMBNAIL_SIZE_DP = 68
    const val PHOTO_STRIP_SPACING_DP = 8
    const val ACTION_CONTENT_SPACING_DP = 8
    const val PRIMARY_BUTTON_HEIGHT_DP = 43
    const val SMALL_BUTTON_HEIGHT_DP = 43
    const val RESULT_CANDIDATE_BOTTOM_INSET_DP = 53
    const val RESULT_CANDIDATE_ROW_HEIGHT_DP = 42
    const val RESULT_CANDIDATE_ROW_GAP_DP = 8
    const val RESULT_ACTION_BAR_HEIGHT_DP = 57
    const val CANDIDATE_SLOT_COUNT = 4

    val resultActionPlacement: OpeningResultActionPlacement = OpeningResultActionPlacement.FloatingOverlay
}
