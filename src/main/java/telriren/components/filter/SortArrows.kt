/*
 * Draws a pair of arrow icons side by side to show a column's sort state: dimmed up and down
 * arrows when unsorted, two full-color up arrows when ascending, two down arrows when descending.
 * The arrow modifiers shrink and nudge each icon so the pair sits close together.
 */
package telriren.components.filter

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import telriren.editors.table.SortingOption
import telriren.table.icons.rememberArrowDownIcon
import telriren.table.icons.rememberArrowUpIcon

private val size = 30.dp
/**
 * Horizontal nudge in dp: the left icon moves right by 4 and the right icon moves left by 4, so
 * together they close an 8dp gap.
 */
private const val dx = 4

@Composable
fun SortArrows(option: SortingOption) {
    Row {
        return@Row when(option) {
            SortingOption.None -> {
                // At 60% alpha, the unsorted state looks muted next to the full-color sorted
                // states.
                val color = LocalContentColor.current.copy(alpha = 0.6f)
                Icon(
                    painter = rememberArrowUpIcon(color),
                    contentDescription = "Arrow Up",
                    modifier = Modifier.arrowLeft()
                )
                Icon(
                    painter = rememberArrowDownIcon(color),
                    contentDescription = "Arrow Down",
                    modifier = Modifier.arrowRight()
                )
            }
            SortingOption.Ascending -> {
                val color = LocalContentColor.current
                // One remembered painter is drawn by both icons, so the two arrows are identical.
                val painter = rememberArrowUpIcon(color)
                Icon(
                    painter = painter,
                    contentDescription = "Ascending",
                    modifier = Modifier.arrowLeft()
                )
                Icon(
                    painter = painter,
                    contentDescription = "Ascending",
                    modifier = Modifier.arrowRight()
                )
            }
            SortingOption.Descending -> {
                val color = LocalContentColor.current
                val painter = rememberArrowDownIcon(color)
                Icon(
                    painter = painter,
                    contentDescription = "Descending",
                    modifier = Modifier.arrowLeft()
                )
                Icon(
                    painter = painter,
                    contentDescription = "Descending",
                    modifier = Modifier.arrowRight()
                )
            }
        }
    }
}

/**
 * The scale only changes drawing, not layout, so each icon still takes up 30dp of height but
 * appears about 24dp tall.
 */
private fun Modifier.arrow() = this.height(size).scale(.8f)
private fun Modifier.arrowLeft() = this.arrow().offset(x = dx.dp)
private fun Modifier.arrowRight() = this.arrow().offset(x = (-dx).dp)
