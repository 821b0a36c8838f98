/*
 * Turns an ordered list of points into an open polyline path for drawing a stroke.
 */
package telriren.signature

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

internal fun List<Offset>.toPath() =
    Path().apply {
        // The first point starts the path and each later point adds a straight segment, so an
        // empty list gives an empty path.
        forEachIndexed { index, point ->
            if (index == 0) {
                moveTo(
                    point.x,
                    point.y,
                )
            } else {
                lineTo(
                    point.x,
                    point.y,
                )
            }
        }
    }
