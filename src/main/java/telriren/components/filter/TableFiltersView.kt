/*
 * Renders the table filter and sorter panel by passing the current TableFilterState to
 * JoyFiltersContent and routing each user action back into the TableFilter instance. The state
 * supplies what is shown, while add, remove, select, clear and apply callbacks mutate filters.
 * Apply runs off the main thread through a composition-scoped coroutine.
 */
package telriren.components.filter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import telriren.FieldPosition
import telriren.editors.collection.TableFilter
import telriren.editors.table.TableFilterState
import telriren.table.TableSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun TableFilterView(
    id: String,
    filters: TableFilter,
    position: FieldPosition?,
    tableFilterState: TableFilterState,
    modifier: Modifier,
    onCapture: (suspend TableSchema.() -> String)? = null,
    onClose: () -> Unit,
) {
    // A new filter can only be added while unused columns remain and every existing filter has a column
    val canAddFilter = remember(tableFilterState.filters) {
        // With 3 columns and 2 filters that both have a column, this yields true; if either
        // filter's column is null, it yields false.
        tableFilterState.columns.size > tableFilterState.filters.size && tableFilterState.filters
            .none { it.column == null }
    }
    // Coroutines launched here are cancelled when this view leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // Clear disables the filters before onClose runs; apply hands onComplete to
    // EnableAndApplyFilters on Dispatchers.Default.
    JoyFiltersContent(
        id = id,
        modifier = modifier,
        isActive = tableFilterState.isActive,
        onApply = { onComplete ->
            coroutineScope.launch(
                Dispatchers.Default,
                block = EnableAndApplyFilters(filters, onComplete)
            )
        },
        onClear = {
            filters.disable()
            onClose()
        },
        canAddSorter = tableFilterState.sorter == null,
        canAddFilter = canAddFilter,
        position = position,
        onAddSorter = remember(filters) { filters::addSorter },
        onAddFilter = remember(filters) { filters::addFilter },
        sorter = tableFilterState.sorter,
        filters = tableFilterState.filters,
        sortColumns = tableFilterState.sortColumns,
        filterColumns = tableFilterState.filterColumns,
        onSelectColumn = remember(filters) {
            // Bound references are remembered per filters instance, so the callbacks stay the same
            // across recompositions.
            filters::select
        },
        onRemoveSorter = remember(filters) { filters::removeSorter },
        onRemoveFilter = remember(filters) { filters::removeFilter },
        onUpdateFilterValue = remember {  { filter, data: Any? ->
            filter.setFilter(data)
        }},
        onCapture = onCapture?.let{ onCapture ->
            remember(onCapture, filters) {
                // The schema is read from filters when the capture runs, not when the lambda is
                // created.
                suspend { onCapture.invoke(filters.schema) }
            }
        },
        tableSelector = { },
        onClose = onClose
    )
}
