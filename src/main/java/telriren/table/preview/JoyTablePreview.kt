/*
 * Renders a horizontally scrollable preview grid for a table editor: a bold header row of column
 * titles, then up to `count` data rows read from the editor's row state, with alternate rows
 * shaded. Columns come from the watched table state, and UnknownColumn entries are dropped unless
 * showUnsupportedColumns is set. Every cell in the header, data and filler rows takes the same
 * width from one measurer, and that measurer is also passed to the outer Column's placed modifier.
 * When there are fewer rows than `count`, blank filler rows keep the grid at `count` rows. When
 * there are more, one line reports how many were left out.
 */
package telriren.table.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.FieldPosition
import telriren.editors.table.TableEditor
import telriren.tooling.watchAsScopedState
import telriren.unknown.UnknownColumn

/**
 * `id` defaults to the editor's id and only builds the test tag of the outer Column.
 */
@Composable
internal fun JoyTablePreview(
    editor: TableEditor,
    count: Int,
    position: FieldPosition?,
    showUnsupportedColumns: Boolean,
    modifier: Modifier = Modifier,
    id: String = editor.id,
) {
    val tableState by editor.state.watchAsScopedState()
    // Recomputed when the column list or showUnsupportedColumns changes.
    val columns = remember(tableState.columns, showUnsupportedColumns) {
        val cols = tableState.columns
        // Filtering keeps the remaining columns in their original order, so header and data cells
        // stay aligned by the same index.
        if (showUnsupportedColumns) cols else cols.filter { it !is UnknownColumn }
    }

    val rows = editor.rows.state.watchAsState().displaying()

    // `empty` is positive for missing rows and negative for hidden ones: with count 5 and 3 rows
    // it is 2, so two filler rows follow; with 8 rows only 5 are shown and it is -3.
    val rowsToShow = rows.take(count)
    val empty = count - rows.size

    // Measure actual content to determine column width
    val measurer = rememberColumnWidthMeasurer(columns)

    val density = LocalDensity.current
    // Even rows are transparent and let the parent background show through, while odd rows use
    // surfaceContainerHigh.
    val stripedBgColor = Color.Transparent
    val stripedBgColor2 = MaterialTheme.colorScheme.surfaceContainerHigh
    val dividerColor = MaterialTheme.colorScheme.outlineVariant

    Column(
        modifier = modifier
            .placed(measurer, density)
            .testTag("comp-preview-body-${id}")
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
    ) {
        // Header row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .background(MaterialTheme.colorScheme.secondaryContainer),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Dividers go only between columns, so n columns get n-1 dividers, and no divider
            // follows the last title.
            columns.forEachIndexed { index, column ->
                Text(
                    modifier = Modifier
                        .width(measurer.widthState.columnWidth)
                        .fillMaxHeight()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    text = column.title,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (index < columns.lastIndex) {
                    VerticalDivider(thickness = 1.dp, color = dividerColor)
                }
            }
        }

        // Data rows with alternating background colors
        ProvideTextStyle(MaterialTheme.typography.labelLarge) {
            rowsToShow.forEachIndexed { rowIndex, row ->
                val bgColor = if (rowIndex % 2 == 0) stripedBgColor else stripedBgColor2
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min)
                        .background(bgColor),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    columns.forEachIndexed { columnIndex, column ->
                        Box(
                            modifier = Modifier
                                .width(measurer.widthState.columnWidth)
                                .fillMaxHeight()
                                .padding(horizontal = 8.dp),
                            contentAlignment = Alignment.TopStart,
                            propagateMinConstraints = false
                        ) {
                            // Every displayed row must hold a cell for every shown column id,
                            // because the `!!` throws if find returns null.
                            JoyTableCellPreview(
                                row.find(column.id)!!,
                                column.id,
                                position,
                                modifier = Modifier.align(Alignment.CenterStart)
                            )
                        }

                        if (columnIndex < columns.lastIndex) {
                            VerticalDivider(
                                thickness = 1.dp,
                                color = dividerColor,
                            )
                        }
                    }
                }
            }
        }
        // When `empty` is exactly zero, neither branch runs, and the grid ends after the last data
        // row.
        if (empty > 0) {
            // Empty cells rows with alternating colors
            val startIndex = rowsToShow.size
            repeat(empty) { emptyIndex ->
                val actualIndex = startIndex + emptyIndex
                // The stripe index continues from the data rows: with 3 data rows, the first
                // filler row has index 3 and gets the shaded colour, so the pattern does not
                // restart.
                val bgColor = if (actualIndex % 2 == 0) stripedBgColor else stripedBgColor2

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min)
                        .background(bgColor),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(columns.size) { columnIndex ->
                        Text(
                            modifier = Modifier.width(measurer.widthState.columnWidth).fillMaxHeight(),
                            text = ""
                        )
                        // This check matches the header's lastIndex check, so filler rows get the
                        // same n-1 dividers and line up with the columns above.
                        if (columnIndex < columns.size - 1) {
                            VerticalDivider(
                                thickness = 1.dp,
                                color = dividerColor
                            )
                        }
                    }
                }
            }
        } else if (empty < 0) {
            // Show "N more" indicator
            val bgColor = if (rowsToShow.size % 2 == 0) stripedBgColor else stripedBgColor2
            // This row is sized by hand rather than filling width: n cells plus n-1 one-dp
            // dividers. For 3 columns at 100dp, that is 302dp. coerceAtLeast(0) stops a
            // zero-column table from subtracting a divider.
            Row(
                modifier = Modifier
                    .width(measurer.widthState.columnWidth * columns.size + 1.dp * (columns.size - 1).coerceAtLeast(0))
                    .height(IntrinsicSize.Min)
                    .background(bgColor)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `-empty` equals rows.size minus count, which is the number of rows that were not
                // rendered.
                Text(
                    text = "${-empty} more",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
