/*
 * Shows a bordered, full-width signature area that displays either an earlier signature image
 * loaded from a URL or a live canvas of what the user is drawing. The caller owns all drawing
 * state (paths, points, text, the drawing flag) and updates it through the gesture callbacks, so
 * this composable only renders that state. The canvas reports its size back on each draw so the
 * caller can work in the same pixel space as the strokes.
 */
package telriren.signature

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import telriren.image.Image
import telriren.utils.onDrawing

@Composable
fun SignatureCanvas(
    url: String?,
    text: String,
    paths: List<Path>,
    points: List<Offset>,
    maxAllowedSizeMB: Int? = null,
    drawing: Boolean,
    textMeasurer: TextMeasurer,
    textStyle: TextStyle,
    onDrawingStarted: () -> Unit,
    onDrawingProgress: (Offset) -> Unit,
    onDrawingEnded: () -> Unit,
    onSizeChanged: (Size) -> Unit
) {
    // Gesture handling is attached to the outer Box rather than to either child, so drawing can
    // start while the image is still shown. Clipping comes first so nothing drawn spills outside
    // the box.
    Box(
        modifier = Modifier
            .clipToBounds()
            .onDrawing(
                onDrawingStarted = onDrawingStarted,
                onDrawingEnded = onDrawingEnded,
                onDrawingProgress = onDrawingProgress
            )
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surfaceVariant,
                MaterialTheme.shapes.extraSmall
            )
            .border(
                1.dp,
                MaterialTheme.colorScheme.outline,
                MaterialTheme.shapes.extraSmall
            )
    ) {

        // The saved image appears only while nothing new exists: not drawing, no paths and no
        // text. For example, a non-empty url with one stroke in paths shows the canvas, so the
        // first stroke hides the old image.
        if (!url.isNullOrEmpty() && !drawing && paths.isEmpty() && text.isEmpty()) {
            // The name passed on is the first 20 characters of the URL, and the size limit stays
            // null unless the caller sets maxAllowedSizeMB.
            Image(
                url = url,
                urlName = url.take(20),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(200.dp, 400.dp)
                    .clip(shape = RoundedCornerShape(8.dp)),
                maxSizeMB = maxAllowedSizeMB
            )
        } else {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
            ) {
                // The size is reported on every draw pass, before the strokes are drawn, so the
                // caller always has the canvas's current pixel size.
                onSizeChanged(size)
               // The strokes are drawn in fixed black while the background follows the theme's
               // surfaceVariant.
               drawSignature(
                    textMeasurer,
                    textStyle,
                    paths,
                    points, text, color = Color.Black
                )
            }
        }
    }
}
