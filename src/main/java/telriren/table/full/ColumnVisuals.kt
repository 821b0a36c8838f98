package telriren.table.full

import telriren.FieldPosition
import telriren.table.Column
import telriren.table.DateColumn
import telriren.table.internal.table.ColumnVisualProperties

/**
 * How [column] is shown: the field position's properties for it, with the date column's own
 * format when the position gives none.
 */
internal fun visualsOf(position: FieldPosition?, column: Column): ColumnVisualProperties? {
    val visuals = position?.columns?.firstOrNull { it.id == column.id }
    // A format given by the position wins over the date column's. With neither, the position's
    // properties are returned as they are, possibly null.
    val format = visuals?.format ?: (column as? DateColumn)?.format ?: return visuals
    // If the position has no properties for this column, new ones are made holding only the
    // format.
    return (visuals ?: ColumnVisualProperties(column.id)).copy(format = format)
}
