/*
 * Draws border lines behind a composable's content with drawBehind. The stroke width and colour
 * default to 1 dp and the current content colour at 40% alpha. Each variant builds a Path in the
 * draw lambda and strokes it. The lambda is remembered on its inputs, so it is rebuilt only when
 * they change. The right and bottom lines are pulled in by half the stroke width.
 */
package telriren.table.tools

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Delegates to the flag overload with only right and bottom set, so the left and top edges stay
 * undrawn.
 */
@Composable
fun Modifier.borders(width: Dp = 1.dp, color: Color = LocalContentColor.current.copy(0.4f)): Modifier =
    borders(width, color, right = true, bottom = true)

@Composable
fun Modifier.leftTopBorders(
    width: Dp = 1.dp,
    color: Color = LocalContentColor.current.copy(0.4f)
): Modifier {
    return this.drawBehind(
        remember<DrawScope.() -> Unit>(width, color) {
            {
                val strokeWidth = width.toPx()
                // A stroke is centred on its path, so the far edges are inset by half its width;
                // e.g. 2 px in a 100 px box gives 99, and the line covers 98 to 100.
                val right = size.width - strokeWidth / 2
                val bottom = size.height - strokeWidth / 2
                // One continuous path from the bottom-left, up, then right, so the two sides meet
                // in a single joined corner.
                val path = Path().apply {
                    //Left side
                    moveTo(0f, bottom)
                    lineTo(0f, 0f)
                    //Top side
                    lineTo(right, 0f)
                }
                drawPath(
                    path = path, color = color, style = Stroke(strokeWidth)
                )
            }
        }
    )
}

@Composable
fun Modifier.borders(
    width: Dp = 1.dp, color: Color = LocalContentColor.current.copy(0.4f), left: Boolean = false,
    top: Boolean = false, right: Boolean = false, bottom: Boolean = false
): Modifier {

    return this.drawBehind(
        remember<DrawScope.() -> Unit>(width, color, left, top, right, bottom) {
            {
                val strokeWidth = width.toPx()
                val rightOffset = size.width - strokeWidth / 2
                val bottomOffset = size.height - strokeWidth / 2
                // Each enabled side starts its own subpath with moveTo, so the sides are
                // independent. With every flag false the path is empty and nothing shows.
                val path = Path().apply {
                    //Left side
                    if (left) {
                        moveTo(0f, bottomOffset)
                        lineTo(0f, 0f)
                    }
                    //Top side
                    if (top) {
                        moveTo(0f, 0f)
                        lineTo(rightOffset, 0f)
                    }
                    //Right side
                    if (right) {
                        moveTo(rightOffset, 0f)
                        lineTo(rightOffset, bottomOffset)
                    }
                    //Bottom side
                    if (bottom) {
                        // The bottom runs from right to left, ending at the left edge.
                        moveTo(rightOffset, bottomOffset)
                        lineTo(0f, bottomOffset)
                    }
                }
                drawPath(
                    path = path, color = color, style = Stroke(strokeWidth)
                )
            }
        }
    )
}
