/*
 * Classifies why metadata was unavailable: missing authentication, storage failure or invalid
 * state.
 */
package ai.prileno.keyboard.app.surface

enum class OpeningAdoptionMetadataUnavailableReason { AuthenticationMissing, StorageFailure, InvalidState }
