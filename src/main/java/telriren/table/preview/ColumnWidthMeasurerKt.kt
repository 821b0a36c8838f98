@file:JvmName("ColumnWidthMeasurerKt")

package telriren.table.preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.Density
import telriren.table.Column

@Composable
fun rememberColumnWidthMeasurer(columns: List<Column>): ColumnWidthMeasurer {
    // Keyed on columns, so a new list yields a fresh measurer whose cached width starts over.
    return remember(columns) {
        ColumnWidthMeasurer(columns = columns)
    }
}

/**
 * Reports this node's placed width to the measurer on every placement; unchanged widths are
 * ignored by the measurer.
 */
fun Modifier.placed(
    measurer: ColumnWidthMeasurer,
    density: Density
): Modifier = this.onPlaced { layoutCoordinates ->
    val rect = layoutCoordinates.boundsInParent()
    // Width in pixels converted with the given density, e.g. 800px at density 2 becomes 400dp.
    val width = with(density) { (rect.right - rect.left).toDp() }
    measurer.placed(width)
}
