/*
 * Lays out a horizontally scrolling grid column by column: each column index from -1 gets a
 * vertical stack of rows from -1, and the caller's cell lambda fills each one.
 */
package telriren.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * With zero cols and rows, only the corner cell (-1, -1) is drawn.
 */
@Composable
fun ColArrayTable(
    cols: Int,
    rows: Int,
    modifier: Modifier = Modifier,
    cell: @Composable (Int, Int) -> Unit,
) {
    // Clipping to the same 8.dp shape as the border keeps scrolled cells inside the rounded
    // corners.
    Row(
        modifier
            .border(.01.dp, LocalContentColor.current, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Index -1 is passed to the cell for the header column and header row
        for (col in -1 until cols) {
            // Each column sizes its own cells, so rows line up across columns only when cells in
            // the same row share a height.
            Column(modifier = Modifier
                .border(2.dp, Color.Blue),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                for (row in -1 until rows) {
                    // Kotlin gives -1 % 2 == -1, so the header row shares the 0.2f shade of odd
                    // rows, while row 0 gets 0.1f.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(
                                LocalContentColor.current.copy(
                                    alpha = if (row % 2 == 0) 0.1f else 0.2f
                                ),
                            ),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        cell(col, row)
                    }
                }
            }
        }
    }
}
