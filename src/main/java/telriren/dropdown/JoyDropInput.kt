/*
 * Renders a dropdown input for a DropdownEditor by handing its options and selection to
 * RawDropField, adding an animated focus border and routing selection changes. Opening the list or
 * a focus request sets hasFocus and calls focus.focus(); closing clears it and calls blur.
 * hasFocus drives one transition that animates the border width and color. Adding or removing an
 * option first updates the editor with the origin, then sends a Change signal.
 */
package telriren.dropdown

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.FocusManager
import telriren.Signal
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.table.Origin
import telriren.utils.Option
import telriren.utils.focusRequestModifier

@Composable
fun JoyDropInput(
    editor: DropdownEditor,
    selected: Option?,
    origin: Origin,
    readonly: Boolean,
    maxLines: Int,
    modifier: Modifier = Modifier,
    borders: Boolean,
    onSignal: (Signal<Option?>) -> Unit,
) {
    // Keyed on onSignal, so a new callback builds a new FocusManager; readonly is read only when
    // one is built.
    val focus = remember(onSignal) { FocusManager(onSignal, readonly) { } }
    var hasFocus by remember { mutableStateOf(false) }

    // Both animations follow this transition: focused gives a 2 dp primary border, unfocused a 1
    // dp outline border.
    val transition = updateTransition(hasFocus, "focus-transition")
    val borderWidth by transition.animateDp(
        label = "border-width",
    ) { if (it) 2.dp else 1.dp }

    val borderColor by transition.animateColor(
        label = "border-color",
    ) {
        if (it) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    }

    // Deleted options are not offered; one still selected stays shown.
    val options = editor.options.filter { !it.deleted || it == selected }
    RawDropField(
        options = options,
        selectedOption = selected,
        readonly = readonly,
        testId = editor.id,
        maxLines = maxLines,
        borderStroke = if (borders) BorderStroke(borderWidth, borderColor) else null,
        modifier = modifier
            .focusRequestModifier(editor) {
                hasFocus = true
                focus.focus()
            }
            .testTag("comp-input-${editor.id}")
            .focusable(!readonly),
        onOpen = remember(focus) { { hasFocus = true; focus.focus() } },
        onClose = remember(focus) { { hasFocus = false; focus.blur() } },
        onAdd = remember(editor, origin, onSignal) { { option ->
            editor.select(option, origin)
            onSignal(Signal.Change(option))
        } },
        onRemove = remember(editor, origin, onSignal) { { option ->
            editor.unselect(option, origin)
            // Removal reports null, not the removed option.
            onSignal(Signal.Change(null))
        } },
    )
}
