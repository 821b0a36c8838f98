/*
 * Shows a preview of the first attached image, or an upload area when no file is attached. Focus
 * is tracked in two places, the local interaction source and params.focus, and either one turns
 * the border to the primary colour. Focus handling, clipping and the border apply only when an
 * editor is given. In multiple mode deleting is turned off and a round button opens the modal that
 * lists every file, labelled with how many files come after the first.
 */
package telriren.image

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowOutward
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import telriren.editors.image.ImageEditor
import telriren.utils.Attachment
import telriren.utils.defaultContentPadding
import telriren.utils.focusRequestModifier

@Composable
fun FirstImagePreview(
    id: String,
    params: PreviewParams,
    multiple: Boolean,
    onRemove: (Attachment) -> Unit,
    maxAllowedSizeMB: Int? = null,
    editor: ImageEditor? = null
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // params.hasFocus lets focus set from outside this composable show the highlighted border even
    // when this element does not hold focus itself.
    val showFocusedBorder = isFocused || params.hasFocus

    val borderColor = if (showFocusedBorder)
        MaterialTheme.colorScheme.primary
    else
        MaterialTheme.colorScheme.outline

    val wrapperModifier = if (editor != null) {
        // Keyed on params so the same lambda is reused across recompositions until a different
        // params object arrives.
        val onRequest: () -> Unit = remember(params) { { params.focus = true } }
        Modifier
            .fillMaxWidth()
            .focusRequestModifier(
                editor = editor,
                onRequestFocus = onRequest,
            )
            .focusable(enabled = !params.readonly, interactionSource = interactionSource)
            .onFocusChanged { focusState ->
                if (params.readonly) return@onFocusChanged
                // Focus changes are not copied into params.focus while the modal is open or when
                // several files are allowed, so in those cases params.focus keeps whatever value
                // it was given elsewhere.
                if (!params.isModalOpen() && !multiple) {
                    params.focus = focusState.hasFocus
                }
            }
            .clip(MaterialTheme.shapes.medium)
            .border(1.5.dp, borderColor, MaterialTheme.shapes.medium)
    } else {
        // Without an editor the wrapper cannot take focus and has no border, so only
        // params.hasFocus can change borderColor, and borderColor is not used here.
        Modifier.fillMaxWidth()
    }

    Column(modifier = wrapperModifier) {
        val files = params.value
        val firstFile = files.firstOrNull()
        // An empty params.value list gives no first file, so the upload label takes its 200.dp
        // slot.
        if (firstFile == null) {
            val uploadModifier = Modifier
                .testTag("comp-preview-body-$id")
                .fillMaxWidth()
                .height(200.dp)
            UploadLabel(
                uploadModifier,
                onClick = {
                    if (params.onUpload != null) {
                        // Focus is set before the upload starts. The lambda passed to
                        // onUploadHandler clears it, at whatever point onUploadHandler calls it.
                        if (!params.hasFocus) {
                            params.focus = true
                        }
                        params.onUploadHandler {
                            params.focus = false
                        }
                    }
                },
                supportFiles = params.readonly.not(),
                isLoading = params.isLoading().value
            )
        } else {
            Box(contentAlignment = Alignment.Center) {
                Picture(
                    image = firstFile,
                    selected = false,
                    onDelete = if (params.readonly || multiple) null else {
                        { attachment ->
                            if (!params.hasFocus) {
                                // Deletion is offered only when the preview is editable and
                                // single-file. Focus is held on during the removal and then
                                // dropped.
                                params.focus = true
                            }
                            // Every entry with the deleted attachment's id is removed, so
                            // duplicates that share an id go together.
                            params.value.removeAll { file -> file.id == attachment.id }
                            // The caller is told only after params.value no longer holds the file.
                            onRemove(attachment)
                            params.focus = false
                        }
                    },
                    containerColor = Color.Transparent,
                    modifier = Modifier
                        .height(200.dp)
                        .testTag("comp-preview-body-$id-${firstFile.id}"),
                    maxAllowedSizeMB = maxAllowedSizeMB
                )
                // The overlay button sits in the bottom-end corner of the image box and only opens
                // the modal.
                if (multiple) {
                    // For example, three files give 2, so the button reads "+2" next to the arrow
                    // icon.
                    val remainingFiles = files.size - 1
                    FilledTonalButton(
                        onClick = { params.openModal() },
                        modifier = Modifier
                            .testTag("comp-preview-body-button-$id")
                            .align(Alignment.BottomEnd),
                        shape = CircleShape,
                        contentPadding = defaultContentPadding
                    ) {
                        // With a single file the count would be 0, so only the icon is shown.
                        if (remainingFiles > 0) {
                            Text(
                                "+${remainingFiles}",
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.width(4.dp))
                        }
                        Icon(Icons.Outlined.ArrowOutward, "view all", Modifier.size(18.dp))
                    }
                }
            }
        }
    }
}
