/*
 * Wraps a text editor and the context of its field (page, document ids, file, field position, mode
 * and the three event callbacks) as a function of a signal, so the editor's view can hand it each
 * signal to pass on to the shared emit.
 */
package telriren

import telriren.editors.text.TextEditor

/**
 * Holds its arguments only to forward them and keeps no state of its own between calls.
 */
internal class TextEditorHandler(
    private val page: Page,
    private val documentId: String,
    private val documentIdentifier: String,
    private val fileId: String,
    private val fieldPositionMap: Map<String, FieldPosition>,
    private val fieldPositionId: String,
    private val mode: Mode,
    private val onFieldChange: (event: ComponentEvent<*>) -> Unit,
    private val onFocus: (event: ComponentEvent<*>) -> Unit,
    private val onBlur: (event: ComponentEvent<*>) -> Unit,
    private val editor: TextEditor
) : (Signal<String>) -> Unit {

    /**
     * One shared emit serves every editor type.
     */
    override fun invoke(signal: Signal<String>) {
        emit(editor,
            page, documentId, documentIdentifier,
            fileId, fieldPositionMap, fieldPositionId,
            mode, onFieldChange, onFocus, onBlur, signal)
    }
}
