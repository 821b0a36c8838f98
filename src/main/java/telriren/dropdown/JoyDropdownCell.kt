/*
 * Shows a dropdown column's cell as a borderless, one-line JoyDropInput that reads the editor's
 * watched state and passes each selection change to onCellSignal.
 */
package telriren.dropdown

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cinematic.watchAsState
import telriren.Signal
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.table.Origin
import telriren.utils.Option

/** Table cell of a dropdown column: the selected option, a menu to select or unselect one. */
@Composable
fun JoyDropdownCell(
    dropdown: DropdownEditor,
    readonly: Boolean,
    modifier: Modifier = Modifier,
    onCellSignal: (Signal<Option?>) -> Unit
) {
    // Watching the editor's state makes the cell recompose whenever its selected option changes.
    val state = dropdown.state.watchAsState()
    // Every change made from a cell is written with Origin.User.
    JoyDropInput(
        editor = dropdown,
        selected = state.data,
        origin = Origin.User,
        readonly = readonly,
        maxLines = 1,
        modifier = modifier.fillMaxWidth(),
        borders = false,
        onSignal = onCellSignal
    )
}
