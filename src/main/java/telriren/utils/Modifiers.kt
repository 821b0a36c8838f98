package telriren.utils

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import telriren.editors.components.ComponentEditor

/** The padding of the small buttons inside field previews. */
val defaultContentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)

/**
 * Calls [onRequestFocus] each time [editor] is focused from code (`editor.focus()`) while this
 * field is shown, so the field can take the focus itself.
 */
@Composable
fun Modifier.focusRequestModifier(
    editor: ComponentEditor,
    onRequestFocus: () -> Unit,
): Modifier {
    // The effect below calls the latest callback even if the caller passes a new one.
    val request by rememberUpdatedState(onRequestFocus)
    // Counts the focus calls; a focus set before this field was shown does not count.
    val requests = remember(editor) { mutableIntStateOf(0) }
    // The watcher stops when the field leaves or the editor changes, so a removed field gets no
    // further requests.
    DisposableEffect(editor) {
        // Only a change to focused counts. Each count relaunches the effect below.
        val watcher = editor.focused.watchLazily { if (it) requests.intValue++ }
        onDispose { watcher.stop() }
    }
    // Keyed on the count, so each focus call requests exactly once. The starting 0 requests
    // nothing.
    LaunchedEffect(requests.intValue) {
        if (requests.intValue > 0) request()
    }
    // Adds nothing to layout or drawing; the modifier works only through the effects above.
    return this
}

/**
 * The frame of a field preview: clickable, with a border that turns to the primary colour while
 * [isFocused]; a focus from code calls [focusRequest] unless [isReadonly].
 */
@Composable
fun Modifier.previewFocusBorderModifier(
    component: ComponentEditor,
    onClick: () -> Unit,
    isFocused: Boolean,
    isReadonly: Boolean,
    shape: Shape,
    focusRequest: () -> Unit,
): Modifier {
    val color = if (isFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    // Read-only fields ignore focus from code. The clip comes before the border and click, so both
    // keep the shape.
    return this
        .focusRequestModifier(component) { if (!isReadonly) focusRequest() }
        .clip(shape)
        .border(if (isFocused) 2.dp else 1.dp, color, shape)
        .clickable(onClick = onClick)
}

/** Reports a drag as a drawing: its start, each position reached, and its end (or cancel). */
fun Modifier.onDrawing(
    onDrawingStarted: () -> Unit,
    onDrawingEnded: () -> Unit,
    onDrawingProgress: (Offset) -> Unit,
): Modifier = composed {
    val started by rememberUpdatedState(onDrawingStarted)
    val ended by rememberUpdatedState(onDrawingEnded)
    val progress by rememberUpdatedState(onDrawingProgress)
    // pointerInput(Unit) never restarts, so the callbacks are read through the updated states
    // above.
    pointerInput(Unit) {
        // The start point is reported as the first position. Both end and cancel call ended, so
        // every drawing closes.
        detectDragGestures(
            onDragStart = { started(); progress(it) },
            onDragEnd = { ended() },
            onDragCancel = { ended() },
        ) { change, _ ->
            change.consume()
            // The change is consumed so a scrolling parent does not also take the drag.
            progress(change.position)
        }
    }
}
