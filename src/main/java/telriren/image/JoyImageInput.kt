package telriren.image

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cinematic.watchAsState
import telriren.FocusManager
import telriren.Signal
import telriren.editors.image.ImageEditor
import telriren.editors.table.Origin
import telriren.tools.validation.Invalid
import telriren.utils.Attachment
import telriren.utils.toAttachment

/**
 * The input of an image field: the first image (or the upload area) in a form, or the number of
 * images when [compact] (a table cell). Uploads go through [onUpload], whose urls become
 * attachments; deletions reach [onDelete]. Both are applied to the editor with [origin], and each
 * change, focus and blur is signalled. [onOpenInline], when given, opens the image manager inside
 * the form instead of a dialog.
 */
@Composable
fun JoyImageInput(
    imageEditor: ImageEditor,
    readonly: Boolean,
    origin: Origin,
    multi: Boolean?,
    onUpload: (suspend () -> List<String?>?)? = null,
    onDelete: ((List<Attachment>) -> Unit)? = null,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    maxAllowedSizeMB: Int? = null,
    onCellSignal: (Signal<List<Attachment>>) -> Unit,
    onOpenInline: ((ImageEditor) -> Unit)? = null
) {
    // The editor state is read as Compose state, so a change to data or validity recomposes the
    // field.
    val state = imageEditor.state.watchAsState()
    // A new FocusManager is built only when onCellSignal or readonly changes.
    val focus = remember(onCellSignal, readonly) { FocusManager(onCellSignal, readonly) {} }

    // The host's urls become attachments. A null result counts as none and null entries are
    // dropped, so ["a", null] yields one attachment.
    val upload: (suspend () -> List<Attachment>?)? = remember(onUpload) {
        onUpload?.let { up -> suspend { up().orEmpty().filterNotNull().map { it.toAttachment() } } }
    }
    // The order is the editor first, then the host's onDelete, then a Change. The Change carries
    // the editor's data after the removal.
    val remove: (List<Attachment>) -> Unit = { items ->
        imageEditor.remove(items, origin)
        onDelete?.invoke(items)
        onCellSignal(Signal.Change(imageEditor.state.value.data))
    }

    // Opening the dialog counts as focus and closing it as blur. Added images go into the editor
    // with origin before the Change is signalled.
    RawImageField(
        id = imageEditor.id,
        title = imageEditor.title,
        isRequired = imageEditor.required,
        isValid = state.validity !is Invalid,
        uploaded = state.data,
        readonly = readonly,
        maxAllowedSizeMB = maxAllowedSizeMB,
        onUpload = upload,
        onDialog = { open -> if (open) focus.focus() else focus.blur() },
        onOpenInline = onOpenInline?.let { open -> { open(imageEditor) } },
        onAdded = { items ->
            imageEditor.add(items, origin)
            onCellSignal(Signal.Change(imageEditor.state.value.data))
        },
        onFocus = focus.handler,
        onRemoved = remove,
        preview = { params ->
            Box(modifier) {
                // A table cell shows only the count of images, and tapping it opens the dialog.
                if (compact) {
                    ImageCountPreview(
                        count = params.value.size,
                        onOpenModal = params::openModal
                    )
                } else {
                    // A non-null multi overrides the editor's own canSelectMultiple.
                    FirstImagePreview(
                        id = imageEditor.id,
                        params = params,
                        multiple = multi ?: imageEditor.canSelectMultiple(),
                        onRemove = { remove(listOf(it)) },
                        maxAllowedSizeMB = maxAllowedSizeMB,
                        editor = imageEditor
                    )
                }
            }
        }
    )
}
