package telriren.editors.collection

import telriren.editors.components.AbstractComponentEditor
import telriren.editors.components.ChangeHook
import telriren.editors.components.ComponentEditor
import telriren.editors.document.fieldEditorOf
import telriren.editors.table.TableEditor
import telriren.table.BlockColumn
import telriren.table.Cell
import telriren.table.FileCell
import telriren.table.ImageColumn
import telriren.table.Row

/**
 * One row of a table, with the editors of its cells (made when first asked for). In a collection,
 * [parent] is the row whose nested table holds this row, and [tableSchemaId] that table's schema.
 */
class RowManager internal constructor(
    val row: Row,
    /** The table the row is in. */
    val table: TableEditor,
    val parent: RowManager?,
) {
    /**
     * Guarded by synchronized on itself. Editors are made outside the lock and only stored under
     * it.
     */
    private val editors = HashMap<String, ComponentEditor>()

    val tableSchemaId: String get() = table.schema.id

    /** The editor of the cell of column [columnId], null when the table has no such column. */
    fun find(columnId: String): ComponentEditor? {
        // Fast path: an editor made earlier is reused, so its state and focus survive repeated
        // lookups.
        synchronized(editors) { editors[columnId] }?.let { return it }
        val column = table.schema.columns.firstOrNull { it.id == columnId } ?: return null
        val field = table.fieldOf(columnId) ?: return null
        // Image columns need a FileCell; every other column uses a plain Cell.
        val cell = if (column is ImageColumn) FileCell(column, row) else Cell(column, row)
        // An empty cell of a block column starts from that column's own value, as a JSON string.
        val value = cell.value ?: (column as? BlockColumn)?.value?.let { kotlinx.serialization.json.JsonPrimitive(it) }
        // Built outside the lock. If another caller stores its editor first, this one is dropped
        // unused.
        val editor = fieldEditorOf(
            component = cell,
            field = field,
            value = value,
            identity = { table.newId() },
            hook = ChangeHook { editor, _, origin ->
                row.set(columnId, editor.json())
                // The row is written before the table hears of the change, so the table reads the
                // new value.
                table.cellChanged(this, columnId, editor, origin)
            },
        )
        // getOrPut keeps an editor stored meanwhile, so every caller of find gets the same
        // instance for a column.
        return synchronized(editors) { editors.getOrPut(columnId) { editor } }
    }

    /** The editors of the row's cells, in column order. */
    val cells: List<ComponentEditor> get() = table.schema.columns.mapNotNull { find(it.id) }

    /** Drops the editor of [columnId] after its cell was set from outside; the next [find] makes a new one. */
    internal fun reset(columnId: String) {
        // Without this the old editor would keep showing its stale value instead of the row's.
        synchronized(editors) { editors.remove(columnId) }
    }

    /** Sets the cell of [columnId] to the value of [source] (that column's cell in another row); its shown editor follows. */
    @Suppress("UNCHECKED_CAST")
    internal fun assign(columnId: String, source: ComponentEditor) {
        // The row is written first. If no editor is kept, the next find reads the new value from
        // it.
        row.set(columnId, source.json())
        val editor = synchronized(editors) { editors[columnId] } as? AbstractComponentEditor<Any?>
        // The kept editor takes the value through assign, which reports nothing. Otherwise it is
        // dropped and made anew on the next find.
        if (editor != null && source is AbstractComponentEditor<*>) editor.assign(source.value) else reset(columnId)
    }

    /** Opens the row form on the previous displayed row; that row, or null at the first. */
    fun prev(): RowManager? = table.step(this, -1)

    /** Opens the row form on the next displayed row; that row, or null at the last. */
    fun next(): RowManager? = table.step(this, 1)

    /** The nested tables of this collection row, one per child schema (none in a table field). */
    fun tables(): List<TableEditor> = table.collection?.nestedTables(this).orEmpty()

    /**
     * Used only for debugging output.
     */
    override fun toString(): String = "RowManager(${row.id}, $tableSchemaId)"
}
