/*
 * Renders a read-only preview of one table cell, chosen by the editor's kind: a signature mark, an
 * image icon with a count of attachments, or a single line of text. The composable watches the
 * editor's state, so a change of value or visibility recomposes it. Text cells first get a column
 * format from formatOf, then previewText turns the raw value into the string shown. previewText is
 * internal, so it can be called apart from the composable.
 */
package telriren.table.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import kotlinx.datetime.TimeZone
import telriren.FieldPosition
import telriren.date.formatDate
import telriren.editors.components.ComponentEditor
import telriren.editors.date.DateEditor
import telriren.editors.image.ImageEditor
import telriren.editors.number.NumberEditor
import telriren.editors.signature.SignatureEditor
import telriren.signature.SignatureTableCellPreview
import telriren.table.Cell
import telriren.table.full.visualsOf
import telriren.tools.visibility.Visibility
import telriren.utils.Attachment
import telriren.utils.Option

/**
 * One cell of a table preview, read-only: the value as text, a signature mark, or the number of
 * images. The column's format (dates) comes from [position].
 */
@Composable
fun JoyTableCellPreview(
    editor: ComponentEditor,
    columnId: String,
    position: FieldPosition?,
    modifier: Modifier = Modifier,
) {
    val state = editor.state.watchAsState()
    // The tag joins the column id and the editor id, so each cell of each row gets its own tag;
    // column "c1" with editor "e7" gives "comp-preview-cell-c1-e7".
    val testTag = "comp-preview-cell-$columnId-${editor.id}"
    // A hidden cell shows nothing in the preview.
    if (state.visibility == Visibility.Hidden) return
    val data = state.data
    when (editor) {
        is SignatureEditor -> SignatureTableCellPreview(
            modifier = modifier.size(24.dp).testTag(testTag),
            value = data as? String,
        )

        is ImageEditor -> {
            // Only Attachment entries are counted. A value that is not a list, or a list with no
            // attachments, gives an empty list, and the cell then draws nothing.
            val files = (data as? List<*>)?.filterIsInstance<Attachment>().orEmpty()
            if (files.isNotEmpty()) {
                Row(
                    modifier = modifier.testTag(testTag),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Image, contentDescription = "images", modifier = Modifier.size(18.dp))
                    Text("${files.size}")
                }
            }
        }

        else -> Text(
            text = previewText(editor, data, formatOf(editor, columnId, position)),
            modifier = modifier.testTag(testTag),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The date format of the cell's column: the field position's, else the date column's own. */
private fun formatOf(editor: ComponentEditor, columnId: String, position: FieldPosition?): String? {
    // Only a Cell component has a column; for any other component the lookup goes straight to the
    // position's column list.
    val column = (editor.component as? Cell)?.column
    // visualsOf is asked first, with the position and the cell's column. If that gives no format,
    // the position's column whose id equals columnId is used. With no position and no column the
    // result is null.
    return column?.let { visualsOf(position, it)?.format }
        ?: position?.columns?.firstOrNull { it.id == columnId }?.format
}

/** The text a cell shows for [data]: options by their value, numbers without a needless ".0". */
internal fun previewText(editor: ComponentEditor, data: Any?, format: String?): String = when {
    data == null -> ""
    // A date needs a Long value and uses the editor's time zone, else the device's; a date editor
    // holding any other type falls through to the later branches.
    editor is DateEditor && data is Long -> formatDate(data, format, editor.timeZone ?: TimeZone.currentSystemDefault())
    // A whole number inside ±1e15 drops its fraction, so 3.0 shows as "3" while 3.5 stays "3.5".
    // Outside that range, and for NaN or infinity (whose remainder is NaN), toString is kept.
    editor is NumberEditor && data is Double -> if (data % 1.0 == 0.0 && data < 1e15 && data > -1e15) data.toLong().toString() else data.toString()
    data is Option -> data.value
    // A list, such as several chosen options, is joined with commas, so options A and B give "A,
    // B".
    data is List<*> -> data.joinToString(", ") { if (it is Option) it.value else it.toString() }
    else -> data.toString()
}
