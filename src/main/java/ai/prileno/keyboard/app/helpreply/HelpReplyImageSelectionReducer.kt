/*
 * Applies edits to the composer's image selection and returns a mutation that carries the next
 * state, per-reason counts and the local file paths that are no longer referenced. Each function
 * leaves the input state untouched and builds its result with copy. Edits to membership or order
 * (append, remove, clear, move) advance sourceRevision. Upload transitions run through
 * updateUpload and advance uploadRevision instead. Any no-op returns the original state with
 * changed left at its default.
 */
package ai.prileno.keyboard.app.helpreply

/**
 * Pure state reducer for HelpReply composer image selection.
 *
 * The reducer owns all deterministic rules that the UI must not duplicate or
 * race against: three-slot capacity, 10 MiB per image, 30 MiB remaining payload
 * budget, payload deduplication, stable ordering and cleanup classification.
 */
internal object HelpReplyImageSelectionReducer {

  /**
   * Each payload is checked in a fixed order: duplicate, then slot limit, then per-image size,
   * then total budget. A payload is counted under the first check it fails, so a duplicate sent
   * when all slots are full counts as a duplicate, not as rejected-full.
   */
  fun appendMany(
    state: HelpReplyImageSelectionState,
    payloads: List<HelpReplyImagePayload>,
  ): HelpReplyImageSelectionMutation {
    if (payloads.isEmpty()) return HelpReplyImageSelectionMutation(state)

    val images = state.images.toMutableList()
    // Starting from the bytes already selected makes the total budget apply to the whole
    // selection, not only to this batch.
    var acceptedBytes = images.sumOf { image -> image.payload.byteSize }
    var accepted = 0
    var duplicate = 0
    var slotRejected = 0
    var invalidRejected = 0
    var payloadRejected = 0

    for (payload in payloads) {
      // Because images grows during the loop, a key repeated within the same batch is also counted
      // as a duplicate.
      if (images.any { image -> image.payload.dedupeKey == payload.dedupeKey }) {
        duplicate += 1
        continue
      }
      if (images.size >= HelpReplyImageLimits.MAX_IMAGE_COUNT) {
        slotRejected += 1
        continue
      }
      if (
        payload.byteSize <= 0L ||
        payload.byteSize > HelpReplyImageLimits.MAX_IMAGE_BYTES
      ) {
        invalidRejected += 1
        continue
      }
      // The loop continues after a rejection, so a later smaller payload can still fit. For
      // example, with 5 bytes of budget left, payloads of 8 and 3 bytes give one payloadRejected
      // and one accepted.
      if (
        payload.byteSize + acceptedBytes > HelpReplyImageLimits.MAX_TOTAL_IMAGE_BYTES
      ) {
        payloadRejected += 1
        continue
      }

      images += HelpReplySelectedImage(payload)
      acceptedBytes += payload.byteSize
      accepted += 1
    }

    // When nothing was added, the caller gets the original state with no revision bump, but the
    // rejection counts are still reported.
    if (accepted == 0) {
      return HelpReplyImageSelectionMutation(
        state = state,
        duplicateCount = duplicate,
        rejectedFullCount = slotRejected,
        rejectedImageTooLargeCount = invalidRejected,
        rejectedTotalTooLargeCount = payloadRejected,
      )
    }

    return HelpReplyImageSelectionMutation(
      state = state.copy(
        images = images,
        sourceRevision = state.sourceRevision + 1,
      ),
      acceptedCount = accepted,
      duplicateCount = duplicate,
      rejectedFullCount = slotRejected,
      rejectedImageTooLargeCount = invalidRejected,
      rejectedTotalTooLargeCount = payloadRejected,
      changed = true,
    )
  }

  fun remove(
    state: HelpReplyImageSelectionState,
    imageId: String,
  ): HelpReplyImageSelectionMutation {
    // An unknown id returns the unchanged state and releases no paths.
    val selected = state.images.firstOrNull { image -> image.payload.id == imageId }
      ?: return HelpReplyImageSelectionMutation(state)
    val nextState = state.copy(
      images = state.images.filterNot { image -> image.payload.id == imageId },
      sourceRevision = state.sourceRevision + 1,
    )
    // Both the source file and the thumbnail are handed back for cleanup. A null path is skipped,
    // which happens for the source file after completeUpload.
    return HelpReplyImageSelectionMutation(
      state = nextState,
      releasedLocalFilePaths = listOfNotNull(
        selected.payload.localFilePath,
        selected.payload.thumbnailPath,
      ),
      changed = true,
    )
  }

  fun clear(
    state: HelpReplyImageSelectionState,
  ): HelpReplyImageSelectionMutation {
    if (state.images.isEmpty()) return HelpReplyImageSelectionMutation(state)
    // The fresh state keeps only the bumped sourceRevision, so uploadRevision returns to its
    // default of 0.
    return HelpReplyImageSelectionMutation(
      state = HelpReplyImageSelectionState(
        sourceRevision = state.sourceRevision + 1,
      ),
      releasedLocalFilePaths = state.images.flatMap { image ->
        listOfNotNull(image.payload.localFilePath, image.payload.thumbnailPath)
      },
      changed = true,
    )
  }

  fun move(
    state: HelpReplyImageSelectionState,
    imageId: String,
    targetIndex: Int,
  ): HelpReplyImageSelectionMutation {
    val currentIndex = state.images.indexOfFirst { image ->
      image.payload.id == imageId
    }
    // targetIndex must be valid in the current list and is the image's final position. For [A, B,
    // C], moving A to 2 removes it to give [B, C], then inserts it to give [B, C, A].
    if (
      currentIndex < 0 ||
      targetIndex !in state.images.indices ||
      currentIndex == targetIndex
    ) {
      return HelpReplyImageSelectionMutation(state)
    }

    val images = state.images.toMutableList()
    val image = images.removeAt(currentIndex)
    images.add(targetIndex, image)

    return HelpReplyImageSelectionMutation(
      state = state.copy(
        images = images,
        sourceRevision = state.sourceRevision + 1,
      ),
      changed = true,
    )
  }

  fun beginUpload(
    state: HelpReplyImageSelectionState,
    imageId: String,
    requestId: String,
  ): HelpReplyImageSelectionMutation {
    if (requestId.isBlank()) return HelpReplyImageSelectionMutation(state)
    // An upload can start only from Local or Failed and only with a non-blank local file. An image
    // that is Uploading or Stored is left as it is.
    return updateUpload(state, imageId) { image ->
      val startable =
        image.payload.localFilePath?.isNotBlank() == true &&
          (
            image.upload is HelpReplyImageUploadState.Local ||
              image.upload is HelpReplyImageUploadState.Failed
          )
      if (!startable) return@updateUpload null
      image.copy(
        upload = HelpReplyImageUploadState.Uploading(requestId),
      )
    }
  }

  /**
   * Marks one upload as stored server-side and releases its local source file.
   */
  fun completeUpload(
    state: HelpReplyImageSelectionState,
    imageId: String,
    requestId: String,
    assetId: String,
  ): HelpReplyImageSelectionMutation {
    if (assetId.isBlank()) return HelpReplyImageSelectionMutation(state)
    var releasedPath: String? = null
    // Only an Uploading state with the same requestId is accepted, so a response to an older
    // request is ignored and no path is released.
    val mutation = updateUpload(state, imageId) { image ->
      val uploading = image.upload as? HelpReplyImageUploadState.Uploading
      if (uploading?.requestId != requestId) return@updateUpload null
      releasedPath = image.payload.localFilePath
      image.copy(
        payload = image.payload.copy(localFilePath = null),
        upload = HelpReplyImageUploadState.Stored(assetId),
      )
    }
    // Only the source file is released here. The thumbnail path stays on the payload.
    return mutation.copy(releasedLocalFilePaths = listOfNotNull(releasedPath))
  }

  fun failUpload(
    state: HelpReplyImageSelectionState,
    imageId: String,
    requestId: String,
    code: String,
    retryable: Boolean,
  ): HelpReplyImageSelectionMutation = updateUpload(state, imageId) { image ->
    val uploading = image.upload as? HelpReplyImageUploadState.Uploading
    // A blank code is replaced by a fixed fallback code, and retryable is kept as given.
    if (uploading?.requestId != requestId) return@updateUpload null
    image.copy(
      upload = HelpReplyImageUploadState.Failed(
        code.ifBlank { "HELP_REPLY_ASSET_UPLOAD_FAILED" },
        retryable,
      ),
    )
  }

  private fun updateUpload(
    state: HelpReplyImageSelectionState,
    imageId: String,
    update: (HelpReplySelectedImage) -> HelpReplySelectedImage?,
  ): HelpReplyImageSelectionMutation {
    val index = state.images.indexOfFirst { image -> image.payload.id == imageId }
    if (index < 0) return HelpReplyImageSelectionMutation(state)
    val updated = update(state.images[index]) ?: return HelpReplyImageSelectionMutation(state)
    // When the lambda returns an equal image, no revision is bumped and changed stays false.
    if (updated == state.images[index]) return HelpReplyImageSelectionMutation(state)
    val images = state.images.toMutableList().apply { this[index] = updated }
    return HelpReplyImageSelectionMutation(
      state = state.copy(
        images = images,
        uploadRevision = state.uploadRevision + 1,
      ),
      changed = true,
    )
  }
}
