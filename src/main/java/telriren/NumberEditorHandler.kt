package telriren

import telriren.editors.number.NumberEditor

/**
 * Function object binding one NumberEditor with its page, document, file and position context;
 * each Signal<Double> it receives is routed through emit with these fixed arguments.
 */
internal class NumberEditorHandler(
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
    private val editor: NumberEditor
) : (Signal<Double>) -> Unit {

    /**
     * The number editor goes to the shared emit as it is; the Double signal
     * is forwarded as is, after the three callbacks.
     */
    override fun invoke(signal: Signal<Double>) {
        // Arguments are positional, so their order must match emit's parameters: the editor first,
        // then page, the two document ids, file, position map and id, mode, the three callbacks,
        // and the signal last.
        emit(editor,
            page, documentId, documentIdentifier,
            fileId, fieldPositionMap, fieldPositionId,
            mode, onFieldChange, onFocus, onBlur,
            signal)
    }
}
