package ai.prileno.keyboard.rime.ime

/** Edits the Chinese engine asks the host editor to apply. */
sealed interface HostTextEdit {
    data class InsertText(val text: String) : HostTextEdit
    data object DeleteBackward : HostTextEdit
    data object InsertLineBreak : HostTextEdit
}
