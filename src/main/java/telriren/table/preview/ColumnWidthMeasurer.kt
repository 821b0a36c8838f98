/*
 * Works out one shared column width for a table preview from the width its container is placed at.
 * The Modifier.placed extension converts the placed bounds to dp on each placement and hands them
 * to ColumnWidthMeasurer.placed. That method splits the width evenly across the columns, never
 * going below the minimum, and publishes the result as observable WidthState so readers recompose.
 */
package telriren.table.preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import telriren.table.Column

@Immutable
class ColumnWidthMeasurer(
    private val columns: List<Column>
) {
    private var availableWidth: Dp = Dp.Hairline
    private val minColumnWidth = 200.dp

    var widthState: WidthState by mutableStateOf(WidthState(minColumnWidth))
        private set

    @Stable
    fun placed(size: Dp) {
        if (availableWidth == size) return // Nothing to recompute when the same width is assigned again
        availableWidth = size

        val defaultColumnWidthSum = minColumnWidth * columns.size
        val columnWidth = when {
            // With three columns the minimum sum is 600.dp. At 500.dp available, each column stays
            // at 200.dp; at 900.dp, each gets 300.dp.
            defaultColumnWidthSum > availableWidth -> minColumnWidth
            columns.isEmpty() -> minColumnWidth
            else -> availableWidth / columns.size
        }

        widthState = WidthState(columnWidth)
    }
}

@Composable
fun rememberColumnWidthMeasurer(columns: List<Column>): ColumnWidthMeasurer {
    // Keyed on columns, so a new list creates a fresh measurer with its width reset.
    return remember(columns) {
        ColumnWidthMeasurer(columns = columns)
    }
}

fun Modifier.placed(
    measurer: ColumnWidthMeasurer,
    density: Density
): Modifier = this.onPlaced { layoutCoordinates ->
    val rect = layoutCoordinates.boundsInParent()
    val width = with(density) { (rect.right - rect.left).toDp() }
    measurer.placed(width)
}
