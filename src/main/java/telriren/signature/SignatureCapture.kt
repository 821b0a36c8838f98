/*
 * Runs a signature pad. Strokes are collected as points while drawing and turned into Paths when
 * drawing ends, all held in remembered state lists. Save renders those Paths off screen with
 * renderSignature into a PNG and Base64-encodes it as a data url. It then commits the url through
 * editor.setValue, onSignal and onValueCommitted, in that order. SignatureDialog wraps the pad in
 * a dialog whose close runs on every ending, and the PNG takes the pad's last reported size.
 */
package telriren.signature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import telriren.Signal
import telriren.editors.signature.SignatureEditor
import telriren.utils.toByteArray
import java.util.Base64

/**
 * Drawing pad of a signature field, starting from [signatureValue]. Save writes the drawing to the
 * editor as a PNG data url (refused when larger than [maxAllowedSizeMB]), signals the change and
 * hands the value to [onValueCommitted]; saving after Clear empties the value. Clear wipes the pad,
 * and with [clearSignal] empties the value at once. [onDone] is the close button.
 */
@Composable
fun SignatureCapture(
    editor: SignatureEditor,
    maxAllowedSizeMB: Int? = null,
    signatureValue: String?,
    clearSignal: Boolean = false,
    onSignal: (Signal<String>) -> Unit,
    onValueCommitted: (String) -> Unit = {},
    onDone: () -> Unit
) {
    // Keyed on signatureValue, so a new incoming value replaces the local one. Clear sets it to
    // null, which the Save branches read as a cleared pad.
    var url by remember(signatureValue) { mutableStateOf(signatureValue) }
    // Finished strokes; they survive recomposition and are emptied only by Clear.
    val paths = remember { mutableStateListOf<Path>() }
    // Points of the stroke in progress, emptied when a stroke starts and when it ends.
    val points = remember { mutableStateListOf<Offset>() }
    var drawing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Written on every draw of the pad; a plain holder, so the write does not recompose.
    val canvasSize = remember { arrayOf(Size.Zero) }
    val textMeasurer = rememberTextMeasurer()
    val textStyle = MaterialTheme.typography.headlineMedium
    val density = LocalDensity.current

    // An empty value is stored as null in the editor but signalled and handed on as "", so
    // receivers see the change as an empty string.
    val commit = { value: String ->
        editor.setValue(value.ifEmpty { null })
        onSignal(Signal.Change(value))
        onValueCommitted(value)
    }

    Column(Modifier.fillMaxWidth().testTag("signature-capture-${editor.id}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = editor.title,
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                style = MaterialTheme.typography.titleMedium
            )
            IconButton(onClick = onDone, modifier = Modifier.testTag("signature-close-${editor.id}")) {
                Icon(Icons.Filled.Close, contentDescription = "Close")
            }
        }
        // text is always empty here, so only strokes are drawn. onDrawingEnded copies points with
        // toList before clearing them, so each Path keeps its own points, and a stroke with no
        // points adds no Path.
        SignatureCanvas(
            url = url,
            text = "",
            paths = paths,
            points = points,
            maxAllowedSizeMB = maxAllowedSizeMB,
            drawing = drawing,
            textMeasurer = textMeasurer,
            textStyle = textStyle,
            onDrawingStarted = {
                drawing = true
                error = null
                points.clear()
            },
            onDrawingProgress = { points.add(it) },
            onDrawingEnded = {
                if (points.isNotEmpty()) paths.add(points.toList().toPath())
                points.clear()
                drawing = false
            },
            onSizeChanged = { canvasSize[0] = it }
        )
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
        ) {
            TextButton(
                onClick = {
                    paths.clear()
                    points.clear()
                    url = null
                    error = null
                    if (clearSignal) {
                        // Only with clearSignal does Clear empty the stored value at once;
                        // otherwise the value changes only if Save is pressed afterwards.
                        editor.setValue(null)
                        onSignal(Signal.Change(""))
                    }
                },
                modifier = Modifier.testTag("signature-clear-${editor.id}")
            ) { Text("Clear") }
            Button(
                onClick = {
                    when {
                        // Only strokes drawn in this session count; an existing url with no new
                        // strokes falls through to the later branches.
                        paths.isNotEmpty() -> {
                            val data = "data:image/png;base64," + Base64.getEncoder().encodeToString(
                                renderSignature(canvasSize[0], density, textMeasurer, textStyle, paths)
                            )
                            // The limit is checked against the data url's character count, e.g. 2
                            // MB allows 2 × 1024 × 1024 = 2,097,152 characters; the Long factors
                            // keep large limits from overflowing Int.
                            if (maxAllowedSizeMB != null && data.length > maxAllowedSizeMB * 1024L * 1024L) {
                                error = "The signature is larger than $maxAllowedSizeMB MB"
                            } else commit(data)
                        }
                        // The pad was cleared: saving empties the value.
                        url.isNullOrEmpty() && !signatureValue.isNullOrEmpty() -> commit("")
                        else -> onDone()
                    }
                },
                modifier = Modifier.testTag("signature-save-${editor.id}")
            ) { Text("Save") }
        }
    }
}

/** The capture in a dialog; [onClose] runs on save, close and dismiss. */
@Composable
internal fun SignatureDialog(
    editor: SignatureEditor,
    maxAllowedSizeMB: Int?,
    value: String?,
    onSignal: (Signal<String>) -> Unit,
    onClose: () -> Unit
) {
    // usePlatformDefaultWidth = false lifts the platform's dialog width cap so the Surface's 90%
    // width applies.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.9f), shape = MaterialTheme.shapes.large) {
            Box(Modifier.padding(12.dp)) {
                // clearSignal is false, so in the dialog Clear only wipes the pad; a successful
                // commit closes the dialog through onValueCommitted.
                SignatureCapture(
                    editor = editor,
                    maxAllowedSizeMB = maxAllowedSizeMB,
                    signatureValue = value,
                    clearSignal = false,
                    onSignal = onSignal,
                    onValueCommitted = { onClose() },
                    onDone = onClose
                )
            }
        }
    }
}

/** The strokes drawn black on a transparent bitmap of the pad's size, encoded as PNG. */
private fun renderSignature(
    size: Size,
    density: Density,
    textMeasurer: TextMeasurer,
    textStyle: TextStyle,
    paths: List<Path>
): ByteArray {
    // Sizes are truncated to whole pixels and held at 1 or more, so a pad with no reported size
    // (Size.Zero) still yields a 1×1 bitmap.
    val bitmap = ImageBitmap(size.width.toInt().coerceAtLeast(1), size.height.toInt().coerceAtLeast(1))
    // Uses the pad's density, so the stroke width in pixels matches what was drawn on screen.
    CanvasDrawScope().draw(density, LayoutDirection.Ltr, Canvas(bitmap), size) {
        drawSignature(textMeasurer, textStyle, paths, emptyList(), "", color = Color.Black)
    }
    return bitmap.toByteArray()
}
