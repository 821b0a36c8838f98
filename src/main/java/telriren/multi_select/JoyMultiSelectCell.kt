/*
 * Renders a table cell for a multi-select editor that shows the first selected value plus a "+N"
 * count of the rest, and opens a near-full-screen dialog of options when tapped unless readonly.
 * The cell reads the editor's observed state, while the dialog lists non-deleted options narrowed
 * by a text search. Each option click works out the new id list, writes it to the editor and
 * reports it through onSignal as Signal.Change. Opening calls focus.focus(), and both ways of
 * closing (dismiss and the close icon) reset the open flag and call focus.blur(), so focus and
 * blur stay paired around each open.
 */
package telriren.multi_select

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cinematic.rememberLive
import telriren.FocusManager
import telriren.Signal
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.multi_select.MultiSelectEditorState
import telriren.tools.validation.Valid
import telriren.utils.TextSearch
import telriren.utils.textFlow.TextFlow

@Composable
fun JoyMultiSelectCell(
    editor: MultiSelectEditor,
    modifier: Modifier = Modifier,
    readonly: Boolean,
    onSignal: (Signal<List<String>>) -> Unit
) {
    var openWidget by remember { mutableStateOf(false) }
    val state: MultiSelectEditorState = rememberLive(editor.state)

    // Keyed only on the editor instance, so the filtered list is rebuilt only when a different
    // editor is passed, not when the same editor's options change.
    val options = remember(editor) {
        editor.options.filter { !it.deleted }
    }
    // Ids of the current selection, recomputed whenever state.data changes; they drive the
    // selected marks and are the starting point for each new selection.
    val values = remember(state.data) {
        state.data.map { it.id }
    }

    // Rebuilt only when onSignal changes; readonly is captured at creation, so a change to
    // readonly alone keeps the old FocusManager.
    val focus = remember(onSignal) { FocusManager(
        onSignal = onSignal,
        readOnly = readonly,
        onClear = {}
    ) }

    // With three selected entries A, B and C the cell shows "A" followed by "+2"; with one entry
    // it shows only "A".
    val optCount = state.data.size
    val firstItem = state.data.firstOrNull()
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .fillMaxSize()
            .clickable(enabled = !readonly, onClick = remember(focus) {
                {
                    focus.focus()
                    openWidget = true
                }
            })
            .padding(8.dp)
    ) {
        // When nothing is selected, the box is left empty but still clickable.
        firstItem?.let {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = it.value,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                if (optCount > 1) {
                    Spacer(Modifier.width(2.dp))
                    Text(
                        text = "+${optCount - 1}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .requiredWidth(16.dp)
                            .offset(y = (-4).dp)
                    )
                }
            }
        }
    }
    if (openWidget) {
        // usePlatformDefaultWidth is turned off so the Surface below can size itself to 95% of the
        // window instead of the platform's default dialog width.
        Dialog(onDismissRequest = { openWidget = false; focus.blur() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Draw a rectangle shape with rounded corners inside the dialog
            Surface(
                modifier = Modifier
                    .fillMaxSize(.95f)
                    .wrapContentHeight()
                    .heightIn(min = 400.dp),
                shape = MaterialTheme.shapes.large,
            ) {
                Column(modifier = Modifier.padding(8.dp)) {
                    // The header text and the click behaviour below both depend on
                    // canSelectMultiple.
                    val header = if (editor.canSelectMultiple()) "Multiselect" else "Single Select"
                    TextFlow(
                        header,
                        modifier = Modifier.padding(8.dp),
                        trailingContent = {
                            Icon(
                                Icons.Outlined.Close,
                                contentDescription = "Close Modal",
                                modifier = Modifier.clickable(onClick = remember(focus){{ openWidget = false; focus.blur() }})
                            )
                        },
                        isRequired = editor.required,
                        isValid = state.validity is Valid
                    )
                    // Starts as the full option list and is replaced by each TextSearch result; it
                    // has no remember key, so it keeps its last value across recompositions.
                    var filteredOptions by remember { mutableStateOf(options) }
                    TextSearch(options) {
                        filteredOptions = it
                    }
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Read once here and shared by every item's click handler.
                        val multiple = editor.canSelectMultiple()
                        itemsIndexed(filteredOptions) { _, option ->
                            JoyMultiSelectOption(
                                option = option,
                                isSelected = option.id in values,
                                canSelectMultiple = multiple,
                                readonly = readonly,
                                onClick = {
                                    when (multiple) {
                                        false -> {
                                            // Single mode toggles one id: with values [a],
                                            // clicking a clears the editor and signals an empty
                                            // list, while clicking b sets [b] and signals [b].
                                            val value = if (option.id in values) emptyList() else listOf(option.id)
                                            if (option.id in values) editor.clear()
                                            else editor.setData(value)
                                            onSignal(Signal.Change(value))
                                        }
                                        true -> {
                                            // Multi mode toggles membership: with values [a, b],
                                            // clicking b gives [a] and clicking c gives [a, b, c];
                                            // the same list goes to the editor and to onSignal.
                                            val value = when {
                                                option.id in values -> values.minus(option.id)
                                                else -> values.plus(option.id)
                                            }
                                            editor.setData(value)
                                            onSignal(Signal.Change(value))
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
