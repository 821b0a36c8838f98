package telriren

import telriren.editors.components.ComponentEditor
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
     * The cast to ComponentEditor widens the text area editor for the shared emit; arguments keep
     * the same order as the other closures, ending with the signal.
     */
    override fun invoke(signal: Signal<String>) {
        emit(editor as ComponentEditor,
            page, documentId, documentIdentifier,
            fileId, fieldPositionMap, fieldPositionId,
            mode, onFieldChange, onFocus, onBlur,
            signal)
    }
}
