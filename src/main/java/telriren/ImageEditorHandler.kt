package telriren

import telriren.editors.image.ImageEditor
import telriren.utils.Attachment

/**
 * Function object binding one ImageEditor and its page, document, file and position context, so
 * each Signal<List<Attachment>?> it receives is routed through emit with the same fixed arguments.
 */
internal class ImageEditorHandler(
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
    private val editor: ImageEditor
) : (Signal<List<Attachment>?>) -> Unit {

    /**
     * The attachment list is not forwarded. The host gets a field event whose source is the image
     * editor.
     */
    override fun invoke(signal: Signal<List<Attachment>?>) {
        emit(editor,
            page, documentId, documentIdentifier,
            fileId, fieldPositionMap, fieldPositionId,
            mode, onFieldChange, onFocus, onBlur, signal)
    }
}
