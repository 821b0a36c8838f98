package telriren

import telriren.editors.dropdown.DropdownEditor
import telriren.utils.Option

/**
 * Function object binding one DropdownEditor and its page, document, file and position context, so
 * each Signal<Option?> it receives is routed through emit with the same fixed arguments.
 */
internal class DropdownEditorHandler(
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
    private val editor: DropdownEditor
) : (Signal<Option?>) -> Unit {

    /**
     * Only the signal's kind decides which callback runs. The Option? payload never reaches the
     * host.
     */
    override fun invoke(signal: Signal<Option?>) {
        emit(editor,
            page, documentId, documentIdentifier,
            fileId, fieldPositionMap, fieldPositionId,
            mode, onFieldChange, onFocus, onBlur, signal)
    }
}
