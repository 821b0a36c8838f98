/*
 * Draws an image field's manager on a surface: a header row with the title, optional delete and
 * upload buttons and a close button, then a grid of attachment tiles. The selection lives in the
 * caller's selectedImages list. Tile clicks add to it or remove from it by id, and the delete
 * button shows its size. onDelete receives no arguments, so whoever handles it reads that same
 * list. Upload and close go through PreviewParams, whose loading flag is shared per scope. When
 * there are no attachments, an upload label sits above the empty grid.
 */
package telriren.image

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import telriren.utils.Attachment

/**
 * Full image manager of an image field: a header with the title, upload, delete-selected and
 * close, over a grid of every attachment. Tiles are selectable unless readonly; upload and delete
 * are hidden when readonly.
 */
@Composable
fun ImageDialogContent(
    modifier: Modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.9f),
    title: String,
    id: String,
    isRequired: Boolean,
    isValid: Boolean,
    attachmentList: List<Attachment>,
    selectedImages: MutableList<Attachment>,
    params: PreviewParams,
    readonly: Boolean,
    onDelete: () -> Unit,
    maxAllowedSizeMB: Int? = null
) {
    Surface(modifier = modifier, shape = MaterialTheme.shapes.large) {
        Column(Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An asterisk marks a required field, and an invalid state turns the title bold in
                // the error color. Each test tag carries the field id so the parts of one field's
                // dialog can be told apart.
                Text(
                    text = if (isRequired) "$title *" else title,
                    modifier = Modifier.weight(1f).testTag("comp-dialog-title-$id"),
                    color = if (isValid) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = if (isValid) null else FontWeight.Bold
                )
                // Shown only when edits are allowed and at least one tile is selected; the label
                // counts the selection, so three selected tiles read Delete (3).
                if (!readonly && selectedImages.isNotEmpty()) {
                    FilledTonalButton(
                        onClick = onDelete,
                        modifier = Modifier.testTag("comp-dialog-delete-$id")
                    ) {
                        Icon(Icons.Outlined.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
                        Text("Delete (${selectedImages.size})")
                    }
                }
                if (!readonly && params.onUpload != null) {
                    // Read from the state kept per coroutine scope, so a params rebuilt during an
                    // upload still reports loading; it disables the button, and onUploadHandler
                    // also returns early while it is true.
                    val loading = params.isLoading().value
                    FilledTonalButton(
                        onClick = { params.onUploadHandler {} },
                        enabled = !loading,
                        modifier = Modifier.testTag("comp-dialog-upload-$id")
                    ) {
                        // While loading, a spinner takes the place of the upload icon.
                        if (loading) CircularProgressIndicator(Modifier.size(18.dp))
                        else Icon(Icons.Outlined.CloudUpload, contentDescription = null, modifier = Modifier.size(18.dp))
                        Text("Upload")
                    }
                }
                // Closing only reports false to the dialog callback and leaves the selection as it
                // is.
                IconButton(onClick = params::closeModal, modifier = Modifier.testTag("comp-dialog-close-$id")) {
                    Icon(Icons.Filled.Close, contentDescription = "Close")
                }
            }
            Spacer(Modifier.height(8.dp))
            // With no attachments, the label takes 200 dp above the grid; supportFiles is false
            // under the same conditions that hide the header's upload button.
            if (attachmentList.isEmpty()) {
                UploadLabel(
                    Modifier.fillMaxWidth().height(200.dp),
                    onClick = { params.onUploadHandler {} },
                    supportFiles = !readonly && params.onUpload != null,
                    isLoading = params.isLoading().value
                )
            }
            // Adaptive columns fit as many 160 dp cells as the width allows: a 700 dp row holds
            // four, since five need 832 dp with spacing.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(160.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Selection is matched by id, so a tile counts as selected even when the listed
                // attachment is a different object with the same id.
                items(attachmentList) { image ->
                    val selected = selectedImages.any { it.id == image.id }
                    // Readonly passes a null click handler, so tiles cannot be selected there.
                    Picture(
                        image = image,
                        selected = selected,
                        onSelectorClicked = if (readonly) null else {
                            {
                                // Deselecting removes every entry with this id, and selecting
                                // appends the image, both in place on the caller's list.
                                if (selected) selectedImages.removeAll { it.id == image.id }
                                else selectedImages.add(image)
                            }
                        },
                        modifier = Modifier
                            .height(160.dp)
                            .testTag("comp-dialog-image-$id-${image.id}"),
                        maxAllowedSizeMB = maxAllowedSizeMB
                    )
                }
            }
        }
    }
}
