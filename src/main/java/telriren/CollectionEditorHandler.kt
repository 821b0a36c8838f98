package telriren

import telriren.editors.collection.CollectionEditor

/**
 * Function object binding one CollectionEditor with its page, document, file and position context;
 * it accepts signals of any payload type and forwards each to emit unchanged.
 */
internal class CollectionEditorHandler(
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
    private val editor: CollectionEditor
) : (Signal<out Any>) -> Unit {

    /**
     * The collection editor goes to the shared emit as it is; arguments keep
     * the same order as the other handlers, ending with the signal.
     */
    override fun invoke(signal: Signal<out Any>) {
        // In read-only mode emit drops Change signals from the collection. Focus and Blur still
        // reach the host.
        emit(editor,
            page, documentId, documentIdentifier,
            fileId, fieldPositionMap, fieldPositionId,
            mode, onFieldChange, onFocus, onBlur,
            signal)
    }
}
