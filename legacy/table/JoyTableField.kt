/*
 * Shows a table field only while the editor's hidden value is false: a compact preview of the
 * selected row count, and an expanded view that appears once the preview's callback sets the mode
 * to large. The mode is one remembered MutableState, and it is also passed to the expanded content
 * so that content can change it.
 */
package telriren.table

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import cinematic.watchAsState
import telriren.FieldEvent
import telriren.Mode
import telriren.Page
import telriren.editors.TableFieldEditor

@Composable
internal fun JoyTableField(editor: TableFieldEditor, page: Page, previewRows: Int, mode: Mode, onUpload: (suspend (FieldEvent) -> List<String>)?) {
    val hidden = editor.hidden.watchAsState()
    AnimatedVisibility(visible = !hidden) {
        // Remembered so the mode survives recomposition; it starts small.
        val viewState = remember { mutableStateOf(UIView.small) }
        var view by viewState
        // The preview shows the count of the currently selected rows
        val rows = editor.rows.state.watchAsState().selected
        Preview(editor, previewRows, rows.size) { view = UIView.large }.also {
            val uploadHandler = onUpload?.let { handler ->
                remember(editor, page, handler) {
                    suspend { handler(FieldEvent(editor.field, page)) }
                }
            }
            // Null when no page position refers to this field's id.
            val displayType = page.positions.find { it.field == editor.field.id }?.displayType
            AnimatedVisibility(
                visible = view == UIView.large,
                modifier = Modifier.testTag(tag = editor.field.id + "-large"),
                enter = slideIn(initialOffset = { IntOffset.Zero }),
                content = JoyTableFieldJoyTableFieldClosure1x3(viewState, displayType, editor, mode, uploadHandler)
            )
        }
    }
}
