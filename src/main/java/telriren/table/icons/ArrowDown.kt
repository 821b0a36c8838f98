/*
 * Turns a fixed path string into a Compose VectorPainter filled with a caller-chosen brush. The
 * string is parsed lazily into one PathNode list that every call shares. Each call builds an
 * ImageVector from that list inside a remember keyed on the brush, then hands it to
 * rememberVectorPainter.
 */
package telriren.table.icons

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp

private val data =
    "M169.4 502.6c12.5 12.5 32.8 12.5 45.3 0l128-128c12.5-12.5 12.5-32.8 0-45.3s-32.8-12.5-45.3 0L224 402.7 224 32c0-17.7-14.3-32-32-32s-32 14.3-32 32l0 370.7L86.6 329.4c-12.5-12.5-32.8-12.5-45.3 0s-12.5 32.8 0 45.3l128 128z"

// Memoize the nodes to avoid re-parsing the path data on every composition
private val nodes: List<PathNode> by lazy {
    PathParser().parsePathString(data).toNodes()
}

/**
 * Wraps the color in a SolidColor and delegates to the Brush overload; with no argument the fill
 * is black.
 */
@Composable
fun rememberArrowDownIcon(color: Color = Color.Black): VectorPainter =
    rememberArrowDownIcon(SolidColor(color))

@Composable
fun rememberArrowDownIcon(brush: Brush): VectorPainter {
    // The vector is rebuilt only when the brush key changes by equality; a recomposition with an
    // equal brush reuses the previous vector.
    val vector = remember(brush) {
        ImageVector.Builder(
            name = "arrow down",
            defaultWidth = 384.dp,
            defaultHeight = 512.dp,
            viewportWidth = 384f,
            viewportHeight = 512f,
        ).addPath(
            pathData = nodes,
            fill = brush
        ).build()
    }

    return rememberVectorPainter(vector)
}
