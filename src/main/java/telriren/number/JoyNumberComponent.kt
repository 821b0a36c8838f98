package telriren.number

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import cinematic.watchAsState
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.Mode
import telriren.Signal
import telriren.editors.number.NumberEditor
import telriren.editors.table.Origin
import telriren.rememberFocusManager
import telriren.tooling.JoyComponent
import telriren.tooling.JoyEditorLabel
import telriren.tooling.editorFocus
import telriren.tools.visibility.Visibility

/**
 * A number field: its label, then a one-line input that takes only a number being typed. Grouping
 * commas are dropped, the value is set through the editor as a Double (null when emptied) and a
 * Change is signalled. A disabled editor or read-only mode takes no input. [imageOnly],
 * [maxLines] and [maxVisibleImages] are taken for the caller's sake.
 */
@Composable
fun JoyNumberComponent(
    component: NumberEditor,
    modifier: Modifier = Modifier,
    imageOnly: Boolean,
    maxLines: Int,
    maxVisibleImages: Int,
    decoratorConfig: DecoratorConfig,
    origin: Origin,
    onFieldChange: (Signal<Double>) -> Unit,
    mode: Mode,
    decoratorClick: ((Decorator) -> Unit)? = null,
) {
    // Reading the state as Compose state recomposes the field when the value is set elsewhere.
    val state = component.state.watchAsState()
    // This is recomputed only when the visibility changes. Only Hidden hides the field.
    val isVisible = remember(state.visibility) { state.visibility != Visibility.Hidden }
    // A disabled editor stays read-only in every mode.
    val readonly = component.disabled || mode == Mode.readonly
    // The focus manager signals through onFieldChange, the same callback that receives changes.
    val focus = rememberFocusManager(readonly, onFieldChange)
    // The text as typed: "12." stays while it means the value; a value set elsewhere replaces it.
    var text by remember(component) { mutableStateOf(state.data.toNumberText()) }
    // An outside value change replaces the text only when the text no longer parses to it. "12."
    // stays for 12.0, while "12" becomes "7" after a set to 7.0.
    LaunchedEffect(state.data) {
        if (text.toDoubleOrNull() != state.data) text = state.data.toNumberText()
    }

    JoyComponent(isVisible = isVisible, modifier = modifier) {
        JoyEditorLabel(component, state.validity, decoratorConfig, decoratorClick)
        // Input that fails the format, such as "1a" or "1.2.3", is dropped, and the previous text
        // stays. Commas are removed from the kept text, so "1,234" shows as "1234" with the value
        // 1234.0.
        OutlinedTextField(
            value = text,
            onValueChange = { input ->
                if (!readonly && input.isValidNumberFormat()) {
                    text = input.replace(",", "")
                    // "-" or "." alone is no number yet: the value waits for the next digit.
                    val number = text.toDoubleOrNull()
                    // Emptying the field sets null and signals a Change with no value.
                    if (text.isEmpty()) {
                        component.setValue(null, origin)
                        onFieldChange(clearedNumberSignal())
                    } else if (number != null) {
                        // A value is set only when the text parses. "-" or "." changes neither the
                        // editor nor the signals.
                        component.setValue(number, origin)
                        onFieldChange(Signal.Change(number))
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .editorFocus(component, focus)
                .testTag("comp-input-${component.id}"),
            readOnly = readonly,
            textStyle = MaterialTheme.typography.bodyMedium,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = MaterialTheme.shapes.extraSmall,
        )
    }
}
