/*
 * Provides a VectorPainter for one fixed path, filled with either a Color or any Brush. The path
 * is parsed on first use into nodes that every call reuses. The Brush overload builds and
 * remembers the ImageVector, and the Color overload only delegates to it.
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
    "M214.6 9.4c-12.5-12.5-32.8-12.5-45.3 0l-128 128c-12.5 12.5-12.5 32.8 0 45.3s32.8 12.5 45.3 0L160 109.3 160 480c0 17.7 14.3 32 32 32s32-14.3 32-32l0-370.7 73.4 73.4c12.5 12.5 32.8 12.5 45.3 0s12.5-32.8 0-45.3l-128-128z"

// Memoize the nodes to avoid re-parsing the path data on every composition
private val nodes: List<PathNode> by lazy {
    PathParser().parsePathString(data).toNodes()
}

@Composable
fun rememberArrowUpIcon(color: Color = Color.Black): VectorPainter =
    rememberArrowUpIcon(SolidColor(color))

@Composable
fun rememberArrowUpIcon(brush: Brush): VectorPainter {
    val vector = remember(brush) {
        // The viewport and the default size are both 384 by 512, so at its default size one path
        // unit equals one dp.
        ImageVector.Builder(
            name = "arrow up",
            defaultWidth = 384.dp,
            defaultHeight = 512.dp,
            viewportWidth = 384f,
            viewportHeight = 512f,
        ).addPath(
            pathData = nodes,
            fill = brush
        ).build()
    }

    // Passing the remembered vector keeps the painter's input stable between recompositions while
    // the brush stays the same.
    return rememberVectorPainter(vector)
}
