package telriren.chart

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import telriren.editors.chart.ChartLine

/** The colours of the lines, taken in turn. */
internal val chartLineColors = listOf(
    Color(0xFF1E88E5), Color(0xFFE53935), Color(0xFF43A047), Color(0xFFFB8C00), Color(0xFF8E24AA),
)

/**
 * Draws [lines] on axes fitted to all their points: each line in its colour, through its points
 * in order, with a dot at each point.
 */
@Composable
internal fun ChartCanvas(lines: List<ChartLine>, modifier: Modifier = Modifier) {
    val axisColor = MaterialTheme.colorScheme.outline
    Canvas(modifier) {
        val points = lines.flatMap { it.points }
        val pad = 8.dp.toPx()
        drawLine(axisColor, Offset(pad, size.height - pad), Offset(size.width - pad, size.height - pad))
        drawLine(axisColor, Offset(pad, pad), Offset(pad, size.height - pad))
        // The axes are drawn even with no points; the minOf and maxOf calls below would throw on
        // an empty list.
        if (points.isEmpty()) return@Canvas
        // All lines share one scale. For example, x from 2 to 6 on a 100 px canvas with an 8 px
        // pad puts x = 4 at 8 + 0.5 × 84 = 50.
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        // A single value on an axis is drawn in the middle of it.
        fun at(x: Double, y: Double) = Offset(
            x = pad + (if (maxX > minX) ((x - minX) / (maxX - minX)).toFloat() else .5f) * (size.width - 2 * pad),
            y = size.height - pad - (if (maxY > minY) ((y - minY) / (maxY - minY)).toFloat() else .5f) * (size.height - 2 * pad),
        )
        // Colours repeat every five lines, so the sixth line takes the first colour again.
        lines.forEachIndexed { index, line ->
            val color = chartLineColors[index % chartLineColors.size]
            val path = Path()
            line.points.forEachIndexed { i, p ->
                val o = at(p.x, p.y)
                // Each line's path starts again at its first point, so lines are never joined; a
                // single-point line draws only its dot.
                if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
                drawCircle(color, radius = 3.dp.toPx(), center = o)
            }
            drawPath(path, color, style = Stroke(width = 2.dp.toPx()))
        }
    }
}
