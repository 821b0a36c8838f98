package telriren.editors.collection.entries

import telriren.editors.collection.RowManager
import telriren.editors.table.TableEditor

/** One line of a collection's list: a row, or the header of a nested table. [depth] is 0 for the root table. */
sealed interface CollectionEntry {
    /**
     * A nested table's header and rows are one level deeper than the row that holds them.
     */
    val depth: Int
}

/**
 * A row in the collection's list: [number] is its 1-based place among the displayed rows of its
 * [table]; [expanded] says whether its nested tables are listed below it.
 */
data class RowEntry(
    val manager: RowManager,
    val number: Int,
    val table: TableEditor,
    override val depth: Int,
    val expanded: Boolean,
) : CollectionEntry

/** The header of the nested [table] of the expanded row [parent], listed above that table's rows. */
data class TableEntry(
    val table: TableEditor,
    val parent: RowManager,
    override val depth: Int,
) : CollectionEntry
