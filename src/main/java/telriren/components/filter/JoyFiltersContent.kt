/*
 * Renders a panel for editing one optional sorter and a list of column filters, with a header, a
 * row of floating add buttons and a dimmed loading overlay. The only state it owns is the
 * isLoading flag and each sorter card's displayed sort order; everything else comes from the
 * caller, and user actions go back out through callbacks. Confirming in the header sets isLoading,
 * then calls onApply with a completion callback that clears the flag and then calls onClose.
 * Cancelling calls onClose directly. The sort direction is the one change written straight into
 * the model (sorter.sort) instead of being sent through a callback.
 */
package telriren.components.filter

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FabPosition
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.FieldPosition
import telriren.collection.filter.JoyFilterCard
import telriren.collection.filter.JoySortCard
import telriren.editors.table.ColumnFilter
import telriren.editors.table.ColumnSorter
import telriren.editors.table.ColumnTransformer
import telriren.table.Column
import telriren.utils.JoyButton

/**
 * Passing tableSelector as null skips the selector entirely, while the default empty lambda is
 * invoked but draws nothing.
 */
@Composable
fun JoyFiltersContent(
    id: String,
    modifier: Modifier,
    isActive: Boolean,
    onApply: (onFinished: () -> Unit) -> Unit,
    onClear: () -> Unit,
    canAddSorter: Boolean,
    canAddFilter: Boolean,
    position: FieldPosition?,
    onAddSorter: () -> Unit,
    onAddFilter: () -> Unit,
    sorter: ColumnSorter?,
    filters: List<ColumnFilter<*>>,
    sortColumns: List<Column>,
    filterColumns: List<Column>,
    onSelectColumn: (ColumnTransformer, Column) -> Unit,
    onRemoveSorter: () -> Unit,
    onRemoveFilter: (String) -> Unit,
    onUpdateFilterValue: (ColumnFilter<*>, Any?) -> Unit,
    onCapture: (suspend () -> String)? = null,
    tableSelector: (@Composable () -> Unit)? = {},
    onClose: () -> Unit,
) {
    // Loading state manager
    var isLoading by remember { mutableStateOf(false) }

    // The caller's modifier is chained after the built-in 90% size, clip and IME padding, so
    // anything it adds acts on the already clipped, keyboard-padded box.
    Box(
        modifier = Modifier
            .fillMaxSize(0.9f)
            .clip(MaterialTheme.shapes.large)
            .imePadding()
            .then(modifier)
    ) {
        // The Scaffold fills the clipped box, and the loading overlay is a later sibling in the
        // same Box, so the overlay is drawn on top of the whole Scaffold.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                JoyFilterHeader(
                    id = id,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("filters-$id"),
                    onClose = {
                        // Start the loading sequence
                        isLoading = true
                        onApply {
                            // The flag is cleared before the panel closes, and only when onApply
                            // invokes this callback; if onApply never calls it, isLoading stays
                            // true and the spinner overlay stays up.
                            isLoading = false
                            onClose()
                        }
                    },
                    onCancel = onClose
                ) {
                    // Clear is shown only while isActive is true, and it calls onClear without the
                    // loading sequence or closing the panel.
                    if (isActive) {
                        JoyButton(
                            onClick = onClear,
                            modifier = Modifier.testTag("filter-clear-$id"),
                            shape = CircleShape,
                        ) {
                            // The button label is a fixed English string, not a resource.
                            Text("Clear")
                        }
                    }
                }
            },
            floatingActionButton = {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // When canAddSorter is false, Set Sort animates out of the row entirely. Add
                    // Filter below stays visible and is only disabled when canAddFilter is false.
                    AnimatedVisibility(visible = canAddSorter) {
                        JoyButton(
                            onClick = onAddSorter,
                            isEnabled = canAddSorter,
                            modifier = Modifier.testTag("$id-sorter-add"),
                            shape = CircleShape,
                        ) {
                            Text("Set Sort")
                        }
                    }
                    JoyButton(
                        onClick = onAddFilter,
                        modifier = Modifier.testTag("$id-filter-add"),
                        isEnabled = canAddFilter,
                        shape = CircleShape,
                    ) {
                        // Both labels are fixed strings; the test tags on these buttons include
                        // the id so several panels can be told apart.
                        Text("Add Filter")
                    }
                }
            },
            floatingActionButtonPosition = FabPosition.Center
        ) { innerPadding ->
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.padding(innerPadding),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Drawn above the list, inside the Scaffold's inner padding.
                tableSelector?.invoke()
                // The 72 dp bottom padding leaves room under the list for the bottom-centred
                // floating button row. The list decides where each card goes; this call only
                // supplies the sorter and filter slot content.
                JoyFilterList(
                    sorter, filters, modifier = Modifier.padding(bottom = 72.dp),
                    sorterItem = { sorter ->
                        var sortOrder by remember(sorter.sort.ordinal) { mutableStateOf(sorter.sort) }
                        JoySortCard(
                            selectedColumn = sorter.column,
                            onSelectColumn = { onSelectColumn(sorter, it) },
                            columns = sortColumns,
                            onRemove = onRemoveSorter,
                            modifier = Modifier
                                .padding(6.dp)
                                .testTag("$id-sorter-card"),
                        ) {
                            // sortOrder is remembered with sorter.sort.ordinal as its key, so it
                            // resets to the model whenever that ordinal changes. onSortChange
                            // writes both the local state and sorter.sort, which keeps the key and
                            // the displayed value in step.
                            JoySortButton(
                                sortOrder = sortOrder, // Use the state variable
                                onSortChange = { newOrder ->
                                    sortOrder = newOrder // Update the local state
                                    sorter.sort = newOrder // Update the model
                                },
                                modifier = Modifier.testTag("$id-sort-button")
                            )
                        }

                    },
                    filterItem = { index, filter ->
                        JoyFilterCard(
                            selectedColumn = filter.column,
                            onSelectColumn = { onSelectColumn(filter, it) },
                            columns = filterColumns,
                            onRemove = { onRemoveFilter(filter.id) },
                            modifier = Modifier.testTag("$id-filter-card-$index"),
                        ) {
                            // Keyed on position and the filter's column; null when position or
                            // its columns are null or no column id matches.
                            val visualPosition = remember(position, filter.column?.id) {
                                // For example, if position lists columns with ids "a" and "b" and
                                // the filter's column id is "b", visualPosition is the "b" entry;
                                // it is recomputed only when position or that id changes.
                                position?.columns?.firstOrNull { it.id == filter.column?.id }
                            }
                            // Filter values are not written here. Each update is passed to
                            // onUpdateFilterValue together with its filter, and onCapture is
                            // forwarded unchanged, possibly null.
                            JoyFilterComponent(
                                transformer = filter,
                                modifier = Modifier.testTag("$id-filter-component-$index"),
                                visualPosition = visualPosition,
                                onCapture = onCapture,
                                onUpdate = {
                                    onUpdateFilterValue(filter, it)
                                }
                            )
                        }
                    }
                )
            }
        }
        // The overlay is the surface colour at 0.8 alpha, so the form stays faintly visible under
        // the spinner.
        if (isLoading) {
            // Dimmed overlay shown while the filters are being applied
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)),
                contentAlignment = Alignment.Center
            ) {
                // A 48 dp indeterminate spinner, centred by the overlay Box's contentAlignment.
                CircularProgressIndicator(
                    modifier = Modifier.size(48.dp),
                )
            }
        }
    }
}
