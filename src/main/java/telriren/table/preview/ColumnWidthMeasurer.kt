package telriren.table.preview

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import telriren.table.Column

@Immutable
class ColumnWidthMeasurer(
    private val columns: List<Column>
) {
    private var availableWidth: Dp = Dp.Hairline
    private val minColumnWidth = 200.dp

    /**
     * Replacing the whole state object triggers recomposition of readers of columnWidth.
     */
    var widthState: WidthState by mutableStateOf(WidthState(minColumnWidth))
        private set

    @Stable
    fun placed(size: Dp) {
        if (availableWidth == size) return // Nothing to recompute when the same width is assigned again
        availableWidth = size

        val defaultColumnWidthSum = minColumnWidth * columns.size
        val columnWidth = when {
            // Below one minimum per column the width stays at the minimum, so the table scrolls
            // instead of shrinking; e.g. 3 columns at 500dp gives 600 > 500, so 200dp each.
            defaultColumnWidthSum > availableWidth -> minColumnWidth
            // Guards the division below against zero columns.
            columns.isEmpty() -> minColumnWidth
            else -> availableWidth / columns.size
        }

        widthState = WidthState(columnWidth)
    }
}
