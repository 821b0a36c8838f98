package telriren

import telriren.editors.date.DateEditor

/**
 * Function object binding one DateEditor and its page, document, file and position context, so
 * each Signal<Long?> it receives is routed through emit with the same fixed arguments.
 */
internal class DateEditorHandler(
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
    private val editor: DateEditor
) : (Signal<Long?>) -> Unit {

    /**
     * The Long? payload is not forwarded. The host gets a field event whose source is the date
     * editor.
     */
    override fun invoke(signal: Signal<Long?>) {
        emit(editor,
            page, documentId, documentIdentifier,
            fileId, fieldPositionMap, fieldPositionId,
            mode, onFieldChange, onFocus, onBlur, signal)
    }
}
