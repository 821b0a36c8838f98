/*
 * Renders one table cell by choosing a text field, a dropdown or an image field from the editor's
 * concrete type. Each widget's change callbacks are wired back into the editor. Text and selection
 * are read through watchAsState, so those fields recompose when the editor's values change.
 */
package telriren.table

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.Mode
import telriren.RawDropField
import telriren.RawTextField
import telriren.image.ImageCountPreview
import telriren.image.RawImageField
import telriren.image.UploadLabel

@Composable
fun TableCell(cell: CellEditor?, mode: Mode, onUpload: (suspend () -> List<String>)?) {
    when (cell) {
        is TextCellEditor -> {
            // If the observed text is null, the field shows an empty string.
            val text1 = cell.text.watchAsState() ?: ""
            // The field is read-only only in Mode.readonly; every other mode allows editing.
            RawTextField(text1, borders = false, onChange = {
                cell.set(it)
            }, readonly = mode == Mode.readonly) {}
        }
        is DropdownCellEditor -> {
            val options = cell.options
            val selected = cell.option.watchAsState()
            // The dropdown takes a list, so one selection is wrapped in a list. No selection
            // passes null, not an empty list.
            val listSelected = selected?.let { listOf(it) }
            RawDropField(options, listSelected, false, false, false, select = {
                cell.select(it)
            }, unselect = {
                cell.unselect(it)
            })
        }
        is ImageCellEditor -> {
            // The field id joins the row and column ids, so row "r1" and column "c2" give "r1:c2".
            RawImageField(
                fieldId = "${cell.row.id}:${cell.column.id}",
                fieldName = cell.column.title,
                images = cell.value,
                readonly = mode == Mode.readonly,
                onUpload = onUpload,
                onFullScreen = {},
                onAdd = { cell.add(it) },
                onRemove = { cell.remove(it) },
                preview = { params ->
                    if (cell.value.isNotEmpty()) {
                        // With any images present, the preview shows only their count, so three
                        // images show 3.
                        ImageCountPreview(
                            count = cell.value.size,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(4.dp),
                            onOpenModal = params::openModal
                        )
                    } else {
                        // With no images, an upload label is shown instead; it opens the same
                        // modal.
                        UploadLabel(
                            modifier = Modifier.fillMaxWidth(),
                            openModal = params::openModal
                        )
                    }
                },
            )
        }
        else -> {
            // A null cell also lands here, and its type prints as null through the safe calls.
            Text("Unknown column type ${cell?.column?.type}")
        }
    }
}
