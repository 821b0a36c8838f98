package telriren.barcode

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cinematic.watchAsState
import telriren.ComponentEvent
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.Mode
import telriren.Page
import telriren.Signal
import telriren.editors.barcode.BarcodeEditor
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.table.Origin
import telriren.rememberFocusManager
import telriren.tooling.JoyComponent
import telriren.tooling.JoyEditorLabel
import telriren.tooling.editorFocus
import telriren.tools.visibility.Visibility

/**
 * A barcode field: its label, then an input for the code with a scan button. Typing sets the
 * value; the scan button asks the host through [onCapture] with an event for this field (document,
 * page and field position [compId]) and sets the code it returns (null leaves the value). Each
 * change is signalled; a disabled editor or read-only mode takes no input and shows no scan
 * button. [imageOnly], [maxLines] and [maxVisibleImages] are taken for the caller's sake.
 */
@Composable
fun JoyBarcodeComponent(
    component: BarcodeEditor,
    modifier: Modifier = Modifier,
    imageOnly: Boolean,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    compId: String,
    origin: Origin,
    maxLines: Int,
    maxVisibleImages: Int,
    mode: Mode,
    onCapture: (suspend (ComponentEvent<AbstractCompStringEditor>) -> String?)? = null,
    onFieldChange: (Signal<String>) -> Unit,
    decoratorClick: ((Decorator) -> Unit)? = null,
    decoratorConfig: DecoratorConfig,
) {
    val state = component.state.watchAsState()
    // Hidden removes the field and any other visibility shows it; the comparison reruns only when
    // visibility changes.
    val isVisible = remember(state.visibility) { state.visibility != Visibility.Hidden }
    // Either a disabled editor or read-only mode blocks typing and hides the scan button.
    val readonly = component.disabled || mode == Mode.readonly
    val focus = rememberFocusManager(readonly, onFieldChange)

    JoyComponent(isVisible = isVisible, modifier = modifier) {
        JoyEditorLabel(component, state.validity, decoratorConfig, decoratorClick)
        RawBarcodeField(
            value = state.data,
            placeholder = "Scan or enter barcode",
            onValueChange = { text ->
                if (!readonly) {
                    // Here the origin comes from the caller, unlike the table cell, which always
                    // uses Origin.User; the value is set before the Change signal goes out.
                    component.setValue(text, origin)
                    onFieldChange(Signal.Change(text))
                }
            },
            trailingContent = {
                if (!readonly && onCapture != null) {
                    // A new FieldEvent is built on each click. Its fieldPositionId is compId,
                    // while the test tags use component.id, so the two ids need not be the same.
                    CaptureButton(
                        modifier = Modifier.testTag("comp-capture-${component.id}"),
                        onClick = {
                            val event = ComponentEvent.FieldEvent<AbstractCompStringEditor>(
                                source = component,
                                page = page,
                                id = documentId,
                                identifier = documentIdentifier,
                                fileId = fileId,
                                fieldPositionId = compId,
                            )
                            val code = onCapture(event)
                            if (code != null) {
                                // A null result keeps the current value and sends no signal.
                                component.setValue(code, origin)
                                onFieldChange(Signal.Change(code))
                            }
                        },
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .editorFocus(component, focus)
                .testTag("comp-input-${component.id}"),
            readonly = readonly,
        )
    }
}
