package telriren.tooling

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The frame of every field: its label and input stacked in a column, drawn only while
 * [isVisible]; a hidden field takes no space.
 */
@Composable
fun JoyComponent(
    isVisible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Returns before the Column, so a hidden field adds no padding or spacing.
    if (!isVisible) return
    // The vertical padding is the gap between consecutive fields.
    Column(
        modifier = modifier.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}
