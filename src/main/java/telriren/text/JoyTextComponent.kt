package telriren.text

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cinematic.watchAsState
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.Mode
import telriren.Signal
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.table.Origin
import telriren.rememberFocusManager
import telriren.tooling.JoyComponent
import telriren.tooling.JoyEditorLabel
import telriren.tooling.editorFocus
import telriren.tools.visibility.Visibility

/**
 * A text or text-area field: its label, then an input of up to [maxLines] lines. Typing sets the
 * value through the editor and signals a Change; focus changes signal Focus and Blur. A disabled
 * editor or read-only mode takes no input. [singleImageCard] and [maxVisibleImages] are taken for
 * the callers' sake; a text field shows no images.
 */
@Composable
fun JoyTextComponent(
    component: AbstractCompStringEditor,
    mode: Mode,
    origin: Origin,
    singleImageCard: Boolean,
    maxLines: Int,
    maxVisibleImages: Int,
    decoratorConfig: DecoratorConfig,
    onFieldChange: (Signal<String>) -> Unit,
    modifier: Modifier = Modifier,
    decoratorClick: ((Decorator) -> Unit)? = null,
) {
    val state = component.state.watchAsState()
    val isVisible = remember(state.visibility) { state.visibility != Visibility.Hidden }
    val readonly = component.disabled || mode == Mode.readonly
    val focus = rememberFocusManager(readonly, onFieldChange)

    JoyComponent(isVisible = isVisible, modifier = modifier) {
        // Validity is shown only for required fields.
        JoyEditorLabel(component, state.validity, decoratorConfig, decoratorClick)
        // maxLines 1 makes a single-line input. Otherwise the field is at least min(maxLines, 3)
        // lines tall, e.g. maxLines 5 shows 3 lines at first. A null value shows as empty text.
        OutlinedTextField(
            value = state.data.orEmpty(),
            onValueChange = { text ->
                if (!readonly) {
                    // The value is set with the caller's origin before the Change signal, so
                    // listeners see the new text.
                    component.setValue(text, origin)
                    onFieldChange(Signal.Change(text))
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .editorFocus(component, focus)
                .testTag("comp-input-${component.id}"),
            readOnly = readonly,
            textStyle = MaterialTheme.typography.bodyMedium,
            singleLine = maxLines == 1,
            maxLines = maxLines,
            minLines = maxLines.coerceAtMost(3),
            shape = MaterialTheme.shapes.extraSmall,
        )
    }
}
