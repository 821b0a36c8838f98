/*
 * Shows a chart field as a preview canvas and sends each request to open it either to the host's
 * fullscreen callback or to a local dialog that holds ChartCaptureContent. A remembered open flag
 * drives the dialog. A focus manager built on onFieldChange carries the field's focus and blur,
 * and the dialog's edits go to the same callback as Change signals.
 */
package telriren.chart

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cinematic.watchAsState
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.Mode
import telriren.Signal
import telriren.editors.chart.ChartEditor
import telriren.rememberFocusManager
import telriren.tooling.JoyComponent
import telriren.tooling.JoyEditorLabel
import telriren.tooling.JoyIconButton
import telriren.tools.visibility.Visibility

/**
 * A chart field: its label, then its lines drawn on a canvas. A click on the chart (or on the open
 * button) opens the chart editor: inline through [onOpenChartFullscreen] when given, else in a
 * dialog, which signals Focus when it opens, Change on each edit and Blur when it closes. In
 * read-only mode (or for a disabled editor) the chart editor only shows.
 */
@Composable
fun JoyChartComponent(
    modifier: Modifier = Modifier,
    component: ChartEditor,
    mode: Mode,
    onFieldChange: (Signal<*>) -> Unit,
    decoratorClick: ((Decorator) -> Unit)? = null,
    onOpenChartFullscreen: ((ChartEditor) -> Unit)? = null,
    decoratorConfig: DecoratorConfig,
) {
    val state = component.state.watchAsState()
    val isVisible = remember(state.visibility) { state.visibility != Visibility.Hidden }
    val readonly = component.disabled || mode == Mode.readonly
    // The type argument is Any? because onFieldChange takes signals of any payload.
    val focus = rememberFocusManager<Any?>(readonly, onFieldChange)
    // Only the dialog path sets this; when onOpenChartFullscreen is given it stays false and the
    // dialog never shows.
    var open by remember { mutableStateOf(false) }
    // focus() runs before either path, so the host gets Focus before the fullscreen callback runs
    // or the dialog opens.
    val openEditor: () -> Unit = {
        focus.focus()
        if (onOpenChartFullscreen != null) {
            // The host then shows the editor; this function sends blur only when its own dialog
            // closes.
            onOpenChartFullscreen(component)
        } else {
            open = true
        }
    }

    JoyComponent(isVisible = isVisible, modifier = modifier) {
        JoyEditorLabel(component, state.validity, decoratorConfig, decoratorClick, hasTrailingIcon = true) {
            JoyIconButton(
                onClick = openEditor,
                modifier = Modifier.testTag("comp-open-${component.id}"),
            ) {
                Icon(Icons.Filled.OpenInFull, contentDescription = "Open chart")
            }
        }
        // The canvas click and the icon both run openEditor, so a locked field can still open;
        // read-only only limits what the chart editor allows.
        ChartCanvas(
            lines = state.data,
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .clip(MaterialTheme.shapes.medium)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.medium)
                .clickable(onClick = openEditor)
                .testTag("comp-chart-${component.id}"),
        )
    }

    if (open) {
        // Done and dismissal share this, so both clear the flag and send Blur the same way.
        val close: () -> Unit = {
            open = false
            focus.blur()
        }
        // The platform default width is off, so the 95% fill on the Surface alone sets the
        // dialog's size.
        Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(modifier = Modifier.fillMaxSize(.95f), shape = MaterialTheme.shapes.large) {
                // Whatever the edit, onSignal sends Change carrying component.lines, the editor's
                // whole current list of lines.
                ChartCaptureContent(
                    editor = component,
                    onDone = close,
                    readonly = readonly,
                    modifier = Modifier.fillMaxSize(),
                    onSignal = { onFieldChange(Signal.Change(component.lines)) },
                )
            }
        }
    }
}
