/*
 * Shows a signature field in the form: the label, a bordered box with the stored image or a
 * prompt, and optional legal text. The stored url comes from editor state. A click focuses, then
 * either hands the editor to onOpenInline or switches local state to Capturing, which shows
 * SignatureDialog. The dialog's close returns the state to Empty and blurs.
 */
package telriren.signature

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.FieldPosition
import telriren.FocusManager
import telriren.Mode
import telriren.Signal
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.image.Image
import telriren.tooling.JoyComponent
import telriren.tooling.JoyEditorLabel
import telriren.tools.visibility.Visibility

/**
 * Signature field: the saved signature (or an invitation to sign) under the label; a click opens
 * the capture, inside the form through [onOpenInline] when given, else in a dialog. The legal text
 * shows unless [hideLegalVerbiage].
 */
@Composable
fun JoySignatureComponent(
    editor: SignatureEditor,
    mode: Mode,
    hideLegalVerbiage: Boolean = false,
    origin: Origin,
    maxAllowedSizeMB: Int? = null,
    position: FieldPosition? = null,
    decoratorConfig: DecoratorConfig,
    modifier: Modifier = Modifier,
    onSignal: (Signal<String>) -> Unit,
    onOpenInline: ((SignatureEditor) -> Unit)? = null,
    onDecoratorClick: ((Decorator) -> Unit)? = null
) {
    val state = editor.state.watchAsState()
    // Read-only comes from either the editor's disabled flag or the form mode; it disables the
    // click and changes the prompt word.
    val readonly = editor.disabled || mode == Mode.readonly
    val focus = remember(onSignal, readonly) { FocusManager(onSignal, readonly) {} }
    // Empty or Preview while shown in the field; Capturing while the dialog is open.
    var signatureState by remember { mutableStateOf<State>(State.Empty) }
    val url = state.data

    // Shared by every way the dialog ends; resetting to Empty is what removes the dialog from
    // composition.
    val close = {
        signatureState = State.Empty
        focus.blur()
    }

    JoyComponent(isVisible = state.visibility != Visibility.Hidden, modifier = modifier) {
        JoyEditorLabel(editor, state.validity, decoratorConfig, onDecoratorClick, tip = editor.tip)
        // Recomputed from the stored url on each recomposition: null or "" gives Empty, anything
        // else a Preview of that url.
        val preview: State = if (url.isNullOrEmpty()) State.Empty else State.Preview(url)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 120.dp)
                .clip(MaterialTheme.shapes.extraSmall)
                .border(1.dp, MaterialTheme.colorScheme.outline, MaterialTheme.shapes.extraSmall)
                .clickable(enabled = !readonly) {
                    focus.focus()
                    // With an inline handler, signatureState is left as it is, so no dialog opens
                    // here.
                    if (onOpenInline != null) {
                        onOpenInline(editor)
                    } else {
                        // The Capturing state is built from the current preview; its url is the
                        // value the dialog starts from.
                        signatureState = preview.toCapturing()
                    }
                }
                .testTag("comp-input-${editor.id}"),
            contentAlignment = Alignment.Center
        ) {
            if (preview is State.Preview) {
                // Height is held between 120 and 200 dp so a tall image cannot stretch the field.
                Image(
                    url = preview.url,
                    urlName = preview.toContentDescription(),
                    modifier = Modifier.fillMaxWidth().heightIn(120.dp, 200.dp),
                    maxSizeMB = maxAllowedSizeMB
                )
            } else {
                Text(
                    text = if (readonly) "No signature" else "Sign",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
        if (!hideLegalVerbiage) SignatureLegalInfo()
    }

    // Copied to a local val because signatureState is a delegated var, which Kotlin cannot
    // smart-cast to State.Capturing.
    val capturing = signatureState
    if (capturing is State.Capturing) {
        SignatureDialog(
            editor = editor,
            maxAllowedSizeMB = maxAllowedSizeMB,
            value = capturing.url,
            onSignal = onSignal,
            onClose = close
        )
    }
}
