/*
 * Renders a filter-and-sort panel for a filter collection by handing the collection's current
 * filter state to JoyFiltersContent and routing its UI events back to that state. The composable
 * observes the current filter and its table state, works out the table options and whether another
 * filter may be added, and passes filter-state methods through as callbacks. Applying runs on a
 * background dispatcher inside a composition-scoped coroutine, while clearing disables the filter
 * and then closes.
 */
package telriren.components.filter

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.collection.filter.JoyTableSelectionDropDown
import telriren.editors.collection.FilterCollection
import telriren.table.TableSchema
import telriren.tooling.watchAsScopedState
import telriren.utils.Option
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun CollectionFilterView(
    id: String,
    filters: FilterCollection,
    modifier: Modifier,
    onCapture: (suspend (TableSchema) -> String)? = null,
    onClose: () -> Unit
) {
    // Observe the live filter and its table state, scoped to this composition
    val filterState by filters.current.watchAsScopedState()
    // Reads the state of whichever filter the first observation currently yields, so it depends on
    // filterState being observed first.
    val tableFilterState by filterState.state.watchAsScopedState()

    val tables = filters.schemas.all()
    // Rebuilt only when the list returned by all() differs from the remembered key.
    val tableOptions = remember(tables) {
        tables.map { schema ->
            Option(schema.id, schema.title)
        }
    }

    // True only if fewer filters than columns exist and every filter has a column chosen: with 3
    // columns and 2 filters that both have columns, it is true; with one null column, or with 3
    // filters, it is false.
    val canAddFilter = remember(tableFilterState.filters) {
        tableFilterState.filters.size < tableFilterState.columns.size &&
                tableFilterState.filters.all { it.column != null }
    }

    // Coroutines launched here are cancelled when this composable leaves composition.
    val scope = rememberCoroutineScope()

    JoyFiltersContent(
        modifier = modifier,
        id = id,
        isActive = tableFilterState.isActive,
        onApply = { onComplete ->
            scope.launch(Dispatchers.Default) {
                // Apply the filter, then notify the caller
                filterState.apply()
                // Runs on the Dispatchers.Default thread and only after apply returns normally.
                onComplete()
            }
        },
        onClear = {
            filterState.disable()
            onClose()
        },
        sorter = tableFilterState.sorter,
        filters = tableFilterState.filters,
        sortColumns = tableFilterState.sortColumns,
        filterColumns = tableFilterState.filterColumns,
        position = null,
        canAddSorter = tableFilterState.sorter == null,
        canAddFilter = canAddFilter,
        onAddSorter = filterState::addSorter,
        onAddFilter = filterState::addFilter,
        onSelectColumn = { transformer, column ->
            with(filterState) { select(transformer, column) }
        },
        onRemoveSorter = filterState::removeSorter,
        onRemoveFilter = filterState::removeFilter,
        onUpdateFilterValue = { columnFilter, value ->
            columnFilter.setFilter(value)
        },
        onCapture = onCapture?.let { capture ->
            suspend { capture(filterState.schema) }
        },
        tableSelector = {
            JoyTableSelectionDropDown(
                options = tableOptions,
                selected = filterState.let { Option(it.schema.id, it.schema.title) },
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .testTag("${id}-table-selection-dropdown"),
                onSelect = { option ->
                    filters.schemas.table(option.id)?.let {
                        // An id with no matching table gives null, so nothing is selected.
                        filters.select(it)
                    }
                }
            )
        },
        onClose = onClose
    )
}
