package telriren

import telriren.editors.text_area.TextAreaEditor

/**
 * Function object binding one TextAreaEditor with its page, document, file and position context;
 * each Signal<String> it receives is routed through emit with these fixed arguments.
 */
internal class TextAreaEditorHandler(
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
    private val editor: TextAreaEditor
) : (Signal<String>) -> Unit {

    /**
     * The text area editor goes to the shared emit as it is; arguments keep
     * the same order as the other handlers, ending with the signal.
     */
    override fun invoke(signal: Signal<String>) {
        // The handler keeps no state between calls: each signal, including a repeated or identical
        // one, makes exactly one emit call with the same captured context, and nothing is filtered
        // here.
        emit(editor,
            page, documentId, documentIdentifier,
            fileId, fieldPositionMap, fieldPositionId,
            mode, onFieldChange, onFocus, onBlur,
            signal)
    }
}
