/*
 * Renders a searchable list of options that the user toggles, keeping a local list of selected ids
 * in step with an OptionSelector and reporting each change through onSignal. Focus on the surface
 * drives an animated corner radius and background color, and that color is shared by every row.
 * The search box narrows which rows are shown without touching the selection. Each click requests
 * focus, updates the editor, then updates the local ids, then emits the new id list.
 */
package telriren.utils

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.FocusManager
import telriren.Signal
import telriren.editors.table.Origin
import telriren.editors.utils.OptionSelector

@Composable
fun SelectableOptions(
    modifier: Modifier = Modifier,
    options: List<Option>,
    multiple:Boolean,
    id: String,
    origin: Origin,
    values: List<Option>,
    readonly: Boolean,
    editor: OptionSelector,
    onSignal: (Signal<List<String>>) -> Unit,
    focusRequester: FocusRequester = remember { FocusRequester() }
) {

    // Keyed on values, so a new values list from the caller resets the local selection, while
    // clicks in between change only this copy.
    var selectedIds by remember(values) {
        mutableStateOf(values.map { it.id })
    }
    // This remember has no keys, so the FocusManager keeps the onSignal and readonly it saw on
    // first composition even if later calls pass different ones.
    val focus = remember { FocusManager(onSignal, readonly) {} }
    var hasFocus by remember { mutableStateOf(false) }
    val transition = updateTransition(hasFocus, label = "focus-transition")
    val cornerRadius by transition.animateDp(label = "shape") { focused ->
        if (focused) 8.dp else 4.dp
    }
    val color by transition.animateColor(label = "color") { focused ->
        if (focused) MaterialTheme.colorScheme.surfaceContainerHighest else MaterialTheme.colorScheme.surfaceContainer
    }
    Surface(
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged {
                // hasFocus stays true while any child, such as the search field, holds focus, so
                // the highlight remains while the user types.
                hasFocus = it.hasFocus
                focus.handler.invoke(it)
            }
            .focusable(!readonly)
            .fillMaxWidth()
            .testTag("comp-input-$id"),
       shape = RoundedCornerShape(cornerRadius),
       color = Color.Transparent
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Not keyed on options, so a changed options list shows only after TextSearch reports
            // a new filtered list.
            var filteredOptions by remember {
                mutableStateOf(options)
            }
            TextSearch(options) {
                filteredOptions = it
            }
            // Rows hidden by the filter keep their selection, because selectedIds is tracked apart
            // from filteredOptions.
            for (option in filteredOptions) {
                val selected = selectedIds.contains(option.id)
                OptionList(
                    option.value,
                    isSelected = selected,
                    isMultipleSelection = multiple,
                    enable = !readonly,
                    onClick = {
                        focusRequester.requestFocus()
                        if (selectedIds.contains(option.id)) {
                            editor.unselect(option, origin)
                            selectedIds = selectedIds - option.id
                        } else {
                            // In single-choice mode the editor's select replaces the option
                            // held, in one change, so at most one option ends up selected.
                            editor.select(option, origin)
                            // In single mode the list is replaced rather than extended: with ids
                            // [a], clicking b gives [b], not [a, b].
                            selectedIds = if (multiple) selectedIds + option.id else listOf(option.id)
                        }
                        onSignal(Signal.Change(selectedIds))
                    },
                    showBorder = false,
                    backgroundColor = color
                )
            }
        }
    }
}
