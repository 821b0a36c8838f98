/*
 * Shows an image field's attachment dialog inline, kept in step with an ImageEditor. The editor's
 * state is watched, and its data is copied into a local list. PreviewParams and ImageDialogContent
 * both read that list and share one selection list. Adds and deletes go to the editor with the
 * given origin, and then onChange gets the editor's data as read afterwards.
 */
package telriren.image

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import cinematic.watchAsState
import telriren.ComponentEvent
import telriren.Page
import telriren.editors.image.ImageEditor
import telriren.editors.table.Origin
import telriren.tools.validation.Valid
import telriren.utils.Attachment
import telriren.utils.toAttachment

@Composable
fun ImageInlineContent(
    editor: ImageEditor,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    onClose: () -> Unit,
    onUpload: (suspend (ComponentEvent<ImageEditor>) -> List<String>)?,
    maxAllowedSizeMB: Int?,
    readonly: Boolean,
    origin: Origin,
    onChange: ((List<Attachment>) -> Unit)? = null
) {
    val state = editor.state.watchAsState()
    val imageList = remember { mutableStateListOf<Attachment>() }
    val selectedImageList = remember { mutableStateListOf<Attachment>() }
    val coroutineScope = rememberCoroutineScope()

    // Keyed on state.data, so each change to the editor's data replaces the whole local list while
    // the list object itself stays the same.
    LaunchedEffect(state.data) {
        imageList.clear()
        imageList.addAll(state.data)
    }

    // This is null when no uploader is given. It is remembered with every value the field event
    // captures as a key, so it is rebuilt only when one of them changes.
    val uploadCallback = onUpload?.let { uploader ->
        remember(editor, page, documentId, documentIdentifier, fileId, fieldPositionId, uploader) {
            suspend {
                val componentEvent: ComponentEvent.FieldEvent<ImageEditor> =
                    ComponentEvent.FieldEvent(editor, page, documentId, documentIdentifier, fileId = fileId, fieldPositionId = fieldPositionId)
                // The uploader returns strings, and each one is turned into an Attachment.
                uploader(componentEvent).map {
                    it.toAttachment()
                }
            }
        }
    }

    val imagePreviewParams = PreviewParams(
        attachments = imageList,
        openDialog = { open ->
            if (!open) onClose()
        },
        onFocusChange = {},
        selectedImages = selectedImageList,
        onAdded = { newImages ->
            editor.add(newImages, origin = origin)
            onChange?.invoke(editor.state.value.data)
        },
        readonly = readonly,
        onUpload = uploadCallback,
        false,
        true,
        scope = coroutineScope
    )
    ImageDialogContent(
        modifier = Modifier.fillMaxSize(1.0f),
        title = editor.title,
        id = editor.id,
        isRequired = editor.required,
        isValid = state.validity is Valid,
        attachmentList = imageList,
        selectedImages = selectedImageList,
        params = imagePreviewParams,
        readonly = readonly,
        onDelete = {
            editor.remove(selectedImageList.toList(), origin = origin)
            selectedImageList.clear()
            onChange?.invoke(editor.state.value.data)
        },
        maxAllowedSizeMB = maxAllowedSizeMB
    )
}
