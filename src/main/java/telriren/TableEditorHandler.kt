package telriren

import telriren.editors.table.TableEditor

/**
 * Function object binding one TableEditor with its page, document, file and position context; it
 * accepts signals of any payload type and forwards each to emit unchanged.
 */
internal class TableEditorHandler(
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
    private val editor: TableEditor
) : (Signal<out Any>) -> Unit {

    /**
     * The table editor goes to emit as it is; the Signal<out Any> parameter
     * allows a signal of any element type to be passed through.
     */
    override fun invoke(signal: Signal<out Any>) {
        // The payload type is only known as out Any here, so this handler reads nothing from the
        // signal and passes it on untouched, beside the editor and its fixed context.
        emit(editor,
            page, documentId, documentIdentifier,
            fileId, fieldPositionMap, fieldPositionId,
            mode, onFieldChange, onFocus, onBlur,
            signal)
    }
}
