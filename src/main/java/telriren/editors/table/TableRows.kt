package telriren.editors.table

import cinematic.Live
import cinematic.MutableLive
import telriren.editors.collection.RowManager
import telriren.events.Target
import telriren.table.Row

/** The rows of a table: all of them in order, and those [displaying] under the filters. */
class RowsState internal constructor(
    val rows: List<RowManager>,
    private val shown: List<RowManager>,
) {
    /** The rows the table shows: those that pass the applied filters, in the applied order. */
    fun displaying(): List<RowManager> = shown
}

/**
 * The rows of one table: add (at the end, at a position, after a row), delete and move, each
 * written into the document's rows and reported. Indexes are positions in the table's rows.
 */
class TableRows internal constructor(
    private val table: TableEditor,
    private val list: MutableList<Row>,
) {
    /**
     * One manager per row id across publishes, since TableEditor compares managers by identity.
     */
    private val managers = HashMap<String, RowManager>()
    private var query: RowQuery? = null
    /** Rows added while a query is in force: shown anyway, until the next apply. */
    private val pinned = mutableSetOf<String>()

    /**
     * Declared after managers, query and pinned, which compute() reads during initialization.
     */
    private val mutableState = MutableLive(compute())
    val state: Live<RowsState> get() = mutableState

    /** Every row, in order. */
    internal fun allRows(): List<Row> = synchronized(list) { list.toList() }

    private fun managerOf(row: Row): RowManager = synchronized(managers) {
        managers.getOrPut(row.id) { RowManager(row, table, table.parent) }
    }

    private fun compute(): RowsState {
        val all = allRows().map { managerOf(it) }
        val q = query
        // Pinned rows skip matches but are still ordered by the query.
        val shown = if (q == null) all else q.order(all.filter { it.row.id in pinned || q.matches(it.row) }) { it.row }
        return RowsState(all, shown)
    }

    internal fun publish() {
        mutableState.value = compute()
    }

    internal fun applyQuery(query: RowQuery?) {
        this.query = query
        // A new apply unpins every row, so rows added earlier must then pass the query.
        pinned.clear()
        publish()
    }

    /** The manager of the row [rowId], null when there is none. */
    fun find(rowId: String): RowManager? = state.value.rows.firstOrNull { it.row.id == rowId }

    /** The index of the row [rowId] among the rows, -1 when there is none. */
    fun position(rowId: String): Int = allRows().indexOfFirst { it.id == rowId }

    /**
     * Only user edits are refused on a disabled table; Sdk, Bulk and Navigation edits pass.
     */
    private fun refused(origin: Origin) = table.disabled && origin == Origin.User

    /** Adds an empty row at [index] (clamped) among the rows; null when the table takes no edits. */
    fun insert(index: Int, origin: Origin = Origin.User): RowManager? {
        if (refused(origin)) return null
        val row = Row(table.newId())
        // Clamped: with 3 rows, insert(10) adds at 3 and insert(-1) at 0.
        synchronized(list) { list.add(index.coerceIn(0, list.size), row) }
        // Pinned so the new row shows even if it fails the filter.
        if (query != null) pinned += row.id
        // Published before changed(), which reads the new rows.
        publish()
        table.changed(Target.FieldValueRowCreate, origin)
        return managerOf(row)
    }

    /** Adds an empty row at the end. */
    fun append(origin: Origin = Origin.User): RowManager? = insert(Int.MAX_VALUE, origin)

    /** Adds an empty row right after the row [rowId]; null when there is no such row. */
    fun appendAfter(rowId: String, origin: Origin = Origin.User): RowManager? {
        val index = position(rowId)
        if (index < 0) return null
        return insert(index + 1, origin)
    }

    /** Deletes the rows [rowIds]. */
    fun delete(rowIds: List<String>, origin: Origin = Origin.User): Boolean {
        if (refused(origin)) return false
        val gone = synchronized(list) {
            // Every row with a listed id is removed; unknown ids are ignored.
            list.filter { it.id in rowIds }.also { g -> list.removeAll { it in g } }
        }
        if (gone.isEmpty()) return false
        // Dropped managers are not reused if an id comes back.
        synchronized(managers) { gone.forEach { managers.remove(it.id) } }
        pinned -= gone.map { it.id }.toSet()
        publish()
        table.changed(Target.FieldValueRowDelete, origin)
        return true
    }

    /** Moves the row [rowId] to [index] (clamped) among the rows. */
    fun move(rowId: String, index: Int, origin: Origin = Origin.User): Boolean {
        if (refused(origin)) return false
        synchronized(list) {
            val from = list.indexOfFirst { it.id == rowId }
            if (from < 0) return false
            // The list is not empty here, since the row was found.
            val to = index.coerceIn(0, list.lastIndex)
            // A move onto the same place returns false and reports nothing.
            if (from == to) return false
            // to is an index after removal: moving a to 2 in [a, b, c] gives [b, c, a].
            list.add(to, list.removeAt(from))
        }
        publish()
        table.changed(Target.FieldValueRowMove, origin)
        return true
    }

    /** Moves the row [rowId] one place up (-1) or down (+1) among the displayed rows. */
    fun moveBy(rowId: String, delta: Int, origin: Origin = Origin.User): Boolean {
        val shown = state.value.displaying()
        val from = shown.indexOfFirst { it.row.id == rowId }
        // delta counts displayed rows; the move itself goes to the neighbour's position among all
        // rows.
        val other = shown.getOrNull(from + delta) ?: return false
        // Checked after the lookup: with from = -1 and delta 1, getOrNull(0) still finds a row.
        if (from < 0) return false
        return move(rowId, position(other.row.id), origin)
    }
}
