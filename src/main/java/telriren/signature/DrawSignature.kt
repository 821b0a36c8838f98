/*
 * Paints strokes and an optional centred text onto whatever DrawScope calls it; renderSignature
 * uses it to paint the saved PNG.
 */
package telriren.signature

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp

/**
 * Draws a signature: the finished strokes, the stroke being drawn (points), and a typed text
 * centred in the area, all in [color].
 */
internal fun DrawScope.drawSignature(
    textMeasurer: TextMeasurer,
    textStyle: TextStyle,
    paths: List<Path>,
    points: List<Offset>,
    text: String,
    color: Color
) {
    // The width is 3 dp converted with the scope's density, e.g. 6 px at density 2.
    val stroke = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    paths.forEach { drawPath(it, color, style = stroke) }
    // The stroke still in progress is built from its raw points on each draw, so it shows before
    // it becomes a Path.
    if (points.isNotEmpty()) drawPath(points.toPath(), color, style = stroke)
    if (text.isNotEmpty()) {
        val layout = textMeasurer.measure(text, textStyle.copy(color = color))
        // topLeft is half the free space, e.g. a 300 px area with 100 px text gives x = 100; text
        // wider than the area gets a negative offset and spills equally on both sides.
        drawText(
            layout,
            topLeft = Offset(
                (size.width - layout.size.width) / 2f,
                (size.height - layout.size.height) / 2f
            )
        )
    }
}
