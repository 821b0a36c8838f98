/*
 * Builds a VectorPainter from a fixed path string, filled with one brush. The node list is parsed
 * once, on first access, and shared by every call. The Brush overload builds the ImageVector under
 * a remember keyed by the brush and wraps it with rememberVectorPainter; the Color overload
 * delegates through a SolidColor.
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
    "M182.6,41.4c-12.5,-12.5 -32.8,-12.5 -45.3,0l-96,96c-12.5,12.5 -12.5,32.8 0,45.3s32.8,12.5 45.3,0L128,141.3 128,448c0,17.7 14.3,32 32,32s32,-14.3 32,-32l0,-306.7 41.4,41.4c12.5,12.5 32.8,12.5 45.3,0s12.5,-32.8 0,-45.3l-96,-96zM534.6,374.7c12.5,-12.5 12.5,-32.8 0,-45.3s-32.8,-12.5 -45.3,0L448,370.7 448,64c0,-17.7 -14.3,-32 -32,-32s-32,14.3 -32,32l0,306.7 -41.4,-41.4c-12.5,-12.5 -32.8,-12.5 -45.3,0s-12.5,32.8 0,45.3l96,96c12.5,12.5 32.8,12.5 45.3,0l96,-96z"

// Memoize the nodes to avoid re-parsing the path data on every composition
private val nodes: List<PathNode> by lazy {
    // This runs only on the first access, and the resulting list then serves every brush at every
    // call site.
    PathParser().parsePathString(data).toNodes()
}

@Composable
fun rememberArrowUpArrowDownIcon(color: Color = Color.Black): VectorPainter =
    rememberArrowUpArrowDownIcon(SolidColor(color))

@Composable
fun rememberArrowUpArrowDownIcon(brush: Brush): VectorPainter {
    val vector = remember(brush) {
        // The viewport is 576 wide, wider than the 384 used by the single arrows, so this icon has
        // a different aspect ratio. The default size matches the viewport, so one unit maps to one
        // dp.
        ImageVector.Builder(
            name = "arrow up arrow down",
            defaultWidth = 576.dp,
            defaultHeight = 512.dp,
            viewportWidth = 576f,
            viewportHeight = 512f,
        ).addPath(
            pathData = nodes,
            fill = brush
        ).build()
    }

    return rememberVectorPainter(vector)
}
