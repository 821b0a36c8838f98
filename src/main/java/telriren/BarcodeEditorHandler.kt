package telriren

import telriren.editors.barcode.BarcodeEditor

/**
 * Function object binding one BarcodeEditor and its page, document, file and position context, so
 * each Signal<String> it receives is routed through emit with the same fixed arguments.
 */
internal class BarcodeEditorHandler(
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
    private val editor: BarcodeEditor
) : (Signal<String>) -> Unit {

    /**
     * Every call reuses the arguments fixed at construction. A changed page, mode or position map
     * needs a new handler.
     */
    override fun invoke(signal: Signal<String>) {
        emit(editor,
            page, documentId, documentIdentifier,
            fileId, fieldPositionMap, fieldPositionId,
            mode, onFieldChange, onFocus, onBlur, signal)
    }
}
