package telriren.dropdown

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cinematic.watchAsState
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.Mode
import telriren.Signal
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.table.Origin
import telriren.tooling.JoyComponent
import telriren.tooling.JoyEditorLabel
import telriren.tools.visibility.Visibility
import telriren.utils.Option

/**
 * Dropdown field: the label over a single-choice dropdown. Choosing an option selects it, choosing
 * the selected one again unselects it; each change is signalled (null when cleared). imageOnly is
 * taken for the form's common call and changes nothing here.
 */
@Composable
fun JoyDropComponent(
    editor: DropdownEditor,
    mode: Mode,
    origin: Origin,
    modifier: Modifier = Modifier,
    imageOnly: Boolean = false,
    onSignal: (Signal<Option?>) -> Unit,
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    decoratorConfig: DecoratorConfig
) {
    val state = editor.state.watchAsState()
    // The field is readonly when the editor is disabled or the form is in readonly mode.
    val readonly = editor.disabled || mode == Mode.readonly

    // Hidden visibility hides the label together with the dropdown.
    JoyComponent(isVisible = state.visibility != Visibility.Hidden, modifier = modifier) {
        JoyEditorLabel(editor, state.validity, decoratorConfig, onDecoratorClick, tip = editor.tip)
        // In the form the dropdown shows up to three lines with borders. A table cell uses one
        // line and no borders. The caller's origin is passed through.
        JoyDropInput(
            editor = editor,
            selected = state.data,
            origin = origin,
            readonly = readonly,
            maxLines = 3,
            modifier = Modifier.fillMaxWidth(),
            borders = true,
            onSignal = onSignal
        )
    }
}
