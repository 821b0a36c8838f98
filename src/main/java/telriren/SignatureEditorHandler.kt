package telriren

import telriren.editors.signature.SignatureEditor

/**
 * Function object binding one SignatureEditor with its page, document, file and position context;
 * each Signal<String> it receives is routed through emit with these fixed arguments.
 */
internal class SignatureEditorHandler(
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
    private val editor: SignatureEditor
) : (Signal<String>) -> Unit {

    /**
     * The signature editor goes to the shared emit as it is; the String
     * signal is forwarded as is, after the three callbacks.
     */
    override fun invoke(signal: Signal<String>) {
        // Every call carries the page, document, file and position values captured at
        // construction, so this handler always reports the same field position; a field at another
        // position needs its own handler.
        emit(editor,
            page, documentId, documentIdentifier,
            fileId, fieldPositionMap, fieldPositionId,
            mode, onFieldChange, onFocus, onBlur,
            signal)
    }
}
