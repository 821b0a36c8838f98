package telriren.editors.collection

import cinematic.Live
import cinematic.MutableLive
import telriren.editors.table.ColumnFilter
import telriren.editors.table.ColumnSorter
import telriren.editors.table.ColumnTransformer
import telriren.editors.table.RowQuery
import telriren.editors.table.SortingOption
import telriren.editors.table.TableFilterState
import telriren.table.Column
import telriren.table.TableSchema
import telriren.table.BlockColumn
import telriren.table.ImageColumn
import telriren.table.SignatureColumn
import telriren.unknown.UnknownColumn

/**
 * The filters and sorter of the rows of one table schema. Changes are only set up until [apply]
 * puts them in force (the rows shown change); [disable] clears them all and shows every row.
 */
class TableFilter internal constructor(
    val schema: TableSchema,
    private val newId: () -> String,
    private val target: (RowQuery?) -> Unit,
) {
    /**
     * Hidden columns are never offered for filtering. A filter's column must be in this list,
     * otherwise it is set to none.
     */
    private val filterable = schema.columns.filter { !it.hidden && ColumnFilter.supports(it) }
    private val sortable = schema.columns.filter {
        // Only hidden columns and these column kinds are left out of sorting.
        !it.hidden && it !is UnknownColumn && it !is SignatureColumn && it !is ImageColumn && it !is BlockColumn
    }
    /**
     * The state is active only when the filters are enabled and the last apply produced a query.
     */
    private var enabled = false
    private var applied = false

    /**
     * Starts with no filters, no sorter and not active.
     */
    private val mutableState = MutableLive(stateOf(emptyList(), null))
    val state: Live<TableFilterState> get() = mutableState

    private fun stateOf(filters: List<ColumnFilter<*>>, sorter: ColumnSorter?) = TableFilterState(
        columns = filterable,
        filters = filters,
        sorter = sorter,
        isActive = enabled && applied,
        sortColumns = sortable,
        filterColumns = filterable.filter { c -> filters.none { it.column?.id == c.id } },
    )

    /**
     * The defaults keep whichever of the filters or the sorter is not passed in.
     */
    private fun publish(filters: List<ColumnFilter<*>> = state.value.filters, sorter: ColumnSorter? = state.value.sorter) {
        mutableState.value = stateOf(filters, sorter)
    }

    /** Marks the filters as in use; [apply] puts them in force. */
    fun enable() {
        enabled = true
        publish()
    }

    /** Puts the filters and the sorter, as they are set now, in force. */
    fun apply() {
        enabled = true
        val current = state.value
        val query = RowQuery.of(current.filters, current.sorter)
        // When the filters and sorter give no query, nothing is in force and the state stays
        // inactive, though enabled.
        applied = query != null
        // The rows are changed before the new state is published.
        target(query)
        publish()
    }

    /** Removes every filter and the sorter and shows all rows again. */
    fun disable() {
        enabled = false
        applied = false
        target(null)
        // Setting up is cleared too, not just what is in force.
        publish(emptyList(), null)
    }

    /** Adds the sorter (ascending, no column yet), unless there is one. */
    fun addSorter() {
        // There is at most one sorter, so a second add is ignored.
        if (state.value.sorter != null) return
        publish(sorter = ColumnSorter(null, SortingOption.Ascending))
    }

    fun removeSorter() {
        publish(sorter = null)
    }

    /** Adds a filter without a column, while a column is left for it. */
    fun addFilter() {
        val current = state.value
        // There is at most one filter per filterable column. With 3 such columns, a 4th add does
        // nothing.
        if (current.filters.size >= filterable.size) return
        publish(filters = current.filters + ColumnFilter.of("filter-${newId()}", null))
    }

    fun removeFilter(id: String) {
        // An unknown id leaves the filters as they are.
        publish(filters = state.value.filters.filter { it.id != id })
    }

    /** Sets the column of the sorter or of a filter (a filter gets the kind of the column, with no value). */
    fun select(transformer: ColumnTransformer, column: Column) {
        val current = state.value
        when (transformer) {
            is ColumnSorter -> publish(sorter = ColumnSorter(column, transformer.sort))
            is ColumnFilter<*> -> publish(filters = current.filters.map {
                // The filter is rebuilt, so any value it had is lost. A column that is not
                // filterable leaves it with no column.
                if (it.id == transformer.id) ColumnFilter.of(transformer.id, column.takeIf { c -> c in filterable }) else it
            })
        }
    }
}
