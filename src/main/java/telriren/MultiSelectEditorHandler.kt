package telriren

import telriren.editors.multi_select.MultiSelectEditor

/**
 * Function object binding one MultiSelectEditor and its page, document, file and position context, so
 * each Signal<List<String>> it receives is routed through emit with the same fixed arguments.
 */
internal class MultiSelectEditorHandler(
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
    private val editor: MultiSelectEditor
) : (Signal<List<String>>) -> Unit {

    /**
     * The selected values are not forwarded. In read-only mode a Change is dropped, but Focus and
     * Blur pass.
     */
    override fun invoke(signal: Signal<List<String>>) {
        emit(editor,
            page, documentId, documentIdentifier,
            fileId, fieldPositionMap, fieldPositionId,
            mode, onFieldChange, onFocus, onBlur, signal)
    }
}
