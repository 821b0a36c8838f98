/*
 * Carries the single column width that ColumnWidthMeasurer publishes as state.
 */
package telriren.table.preview

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

@Immutable
data class WidthState(val columnWidth: Dp)
