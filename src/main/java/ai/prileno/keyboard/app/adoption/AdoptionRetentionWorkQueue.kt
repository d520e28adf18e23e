/*
 * Queue operations the scheduler calls: replace, append after completion, cancel.
 */
package ai.prileno.keyboard.app.adoption

interface AdoptionRetentionWorkQueue {
    fun replaceAfterMutation(spec: AdoptionRetentionWorkSpec)
    fun appendAfterWorkerCompletion(spec: AdoptionRetentionWorkSpec)
    fun cancelAuthoritative()
}
