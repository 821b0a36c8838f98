package telriren.editors.table

import telriren.table.Column

/**
 * The filters and sorter being set up for a table. [columns] are the columns a filter can be set
 * on, [filterColumns] those not taken by another filter, [sortColumns] those a sorter can use.
 * [isActive] is true while applied filters or a sort are in force.
 */
data class TableFilterState(
    val columns: List<Column>,
    val filters: List<ColumnFilter<*>>,
    val sorter: ColumnSorter?,
    val isActive: Boolean,
    val sortColumns: List<Column>,
    val filterColumns: List<Column>,
)
