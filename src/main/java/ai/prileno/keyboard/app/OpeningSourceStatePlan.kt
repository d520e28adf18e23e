/*
 * Normalizes up to three source uris into a single token, then compares tokens to decide whether
 * stored candidates still apply and whether generation frames still belong to the current source.
 * A null token means there is no usable source.
 */
package ai.prileno.keyboard.app

internal object OpeningSourceStatePlan {
    const val MAX_SOURCE_IMAGE_COUNT = 3

    /**
     * Trims each uri, drops empty ones, keeps the first occurrence of any duplicate and caps the
     * list at three. For example, [" a ", "a", "", "b"] becomes ["a", "b"].
     */
    fun normalizedSourceUris(sourceUris: List<String>): List<String> {
        return sourceUris
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .take(MAX_SOURCE_IMAGE_COUNT)
    }

    fun sourceToken(sourceUri: String?): String? {
        return sourceToken(listOfNotNull(sourceUri))
    }

    /**
     * Joins the normalized uris with newlines, so ["a", "b"] gives "a\nb". An empty list gives
     * null.
     */
    fun sourceToken(sourceUris: List<String>): String? {
        val normalized = normalizedSourceUris(sourceUris)
        return normalized.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

    fun storedCandidatesForCurrentSource(
        currentSourceToken: String?,
        storedCandidateSourceToken: String?,
        storedCandidates: List<String>,
    ): List<String> {
        // The null check stops two missing sources from counting as a match.
        return if (currentSourceToken != null && currentSourceToken == storedCandidateSourceToken) {
            storedCandidates
        } else {
            emptyList()
        }
    }

    /**
     * A request with no token is always invalidated, even when the current token is also null.
     */
    fun shouldInvalidateGeneration(
        requestSourceToken: String?,
        currentSourceToken: String?,
    ): Boolean = requestSourceToken == null || requestSourceToken != currentSourceToken

    /**
     * A frame passes only in opening mode, with the same sequence number and a matching non-null
     * token.
     */
    fun shouldAcceptGenerationFrame(
        requestSequence: Int,
        currentSequence: Int,
        requestSourceToken: String?,
        currentSourceToken: String?,
        isOpeningMode: Boolean,
    ): Boolean = isOpeningMode &&
        requestSequence == currentSequence &&
        !shouldInvalidateGeneration(requestSourceToken, currentSourceToken)
}
