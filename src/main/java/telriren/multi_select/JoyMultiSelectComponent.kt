package telriren.multi_select

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cinematic.watchAsState
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.Mode
import telriren.Signal
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.table.Origin
import telriren.tooling.JoyComponent
import telriren.tooling.JoyEditorLabel
import telriren.tools.visibility.Visibility
import telriren.utils.SelectableOptions

/**
 * Multi-select field: the label over a searchable list of the options that are not deleted;
 * several can be chosen, or one when the field is single. Each change is signalled with the ids.
 */
@Composable
fun JoyMultiSelectComponent(
    editor: MultiSelectEditor,
    mode: Mode,
    origin: Origin,
    modifier: Modifier = Modifier,
    onSignal: (Signal<List<String>>) -> Unit,
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    decoratorConfig: DecoratorConfig
) {
    val state = editor.state.watchAsState()
    // A disabled editor is readonly in every mode.
    val readonly = editor.disabled || mode == Mode.readonly
    // The options are filtered once per editor instance, not on each recomposition. Deleted
    // options never appear as rows.
    val options = remember(editor) { editor.options.filter { !it.deleted } }

    // Only Hidden removes the field; every other visibility shows it.
    JoyComponent(isVisible = state.visibility != Visibility.Hidden, modifier = modifier) {
        JoyEditorLabel(editor, state.validity, decoratorConfig, onDecoratorClick, tip = editor.tip)
        // Whether the rows are checkboxes or radios follows the editor's canSelectMultiple.
        SelectableOptions(
            options = options,
            multiple = editor.canSelectMultiple(),
            id = editor.id,
            origin = origin,
            values = state.data,
            readonly = readonly,
            editor = editor,
            onSignal = onSignal
        )
    }
}
