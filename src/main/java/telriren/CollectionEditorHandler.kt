package telriren

import telriren.editors.collection.CollectionEditor
import telriren.editors.components.ComponentEditor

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
     * The cast to ComponentEditor widens the collection editor for the shared emit; arguments keep
     * the same order as the other closures, ending with the signal.
     */
    override fun invoke(signal: Signal<out Any>) {
        emit(editor as ComponentEditor,
            page, documentId, documentIdentifier,
            fileId, fieldPositionMap, fieldPositionId,
            mode, onFieldChange, onFocus, onBlur,
            signal)
    }
}
