package telriren.editors.table

import cinematic.Live
import cinematic.MutableLive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.RowManager
import telriren.editors.collection.TableFilter
import telriren.editors.collection.entries.RowEntry
import telriren.editors.components.ChangeHook
import telriren.editors.components.ComponentEditor
import telriren.editors.components.FieldBackedEditor
import telriren.editors.components.ComponentState
import telriren.editors.utils.Submission
import telriren.events.Target
import telriren.fields.Field
import telriren.fields.FieldType
import telriren.table.Column
import telriren.table.Row
import telriren.table.TableSchema
import telriren.tools.validation.ComponentInvalid
import telriren.tools.validation.ComponentValid
import telriren.tools.validation.ComponentValidity
import telriren.tools.visibility.Visibility

/**
 * The state of a table: its [columns], the row open in the row form ([form], null when none),
 * and its rows as [data].
 */
data class TableState(
    val columns: List<Column>,
    val form: RowManager?,
    override val data: List<Row>,
    override val visibility: Visibility,
    override val validity: ComponentValidity,
) : ComponentState

/**
 * A request to bring a row into view: [rowIndex] among the displayed rows (-1: not displayed,
 * scroll to the top), the row's [rowManager] (and in a collection its [rowEntry]), the column to
 * open, whether to [focus] it, to [animate] the scroll and to [openRowForm].
 */
data class GotoRowTarget(
    val rowIndex: Int,
    val rowManager: RowManager?,
    val rowEntry: RowEntry? = null,
    val columnId: String? = null,
    val focus: Boolean = false,
    val animate: Boolean = false,
    val openRowForm: Boolean = true,
)

/**
 * The editor of a table field, and of each nested table of a collection. Every change goes through
 * it (cells through their editors, rows through [rows]) and updates the rows of the document.
 */
class TableEditor internal constructor(
    /** The table field (for a nested table of a collection: its schema, as a field). */
    override val component: Field,
    val schema: TableSchema,
    private val columnFields: Map<String, Field>,
    rowList: MutableList<Row>,
    /** The collection row this table is nested in; null for a table field and a collection's root. */
    val parent: RowManager?,
    internal val newId: () -> String,
    /** The collection this table is part of, null for a table field. */
    internal val collection: CollectionEditor?,
    filter: TableFilter?,
) : FieldBackedEditor(component) {

    /** Hears every change: the document's hook, or the collection. */
    internal var report: (Target, Origin) -> Unit = { _, _ -> }

    override val type: FieldType get() = FieldType.table

    /**
     * Declared before mutableState: stateOf reads rows and validity() while the state is first
     * built.
     */
    val rows: TableRows = TableRows(this, rowList)

    /**
     * The table starts with no row form open.
     */
    private val mutableState = MutableLive(stateOf(null))
    override val state: Live<TableState> get() = mutableState

    private val mutableSelected = MutableLive<List<String>>(emptyList())
    /** Ids of the selected rows, in the order they were selected. */
    val selectedRowIds: Live<List<String>> get() = mutableSelected

    private val mutableGoto = MutableLive<GotoRowTarget?>(null)
    val gotoRowTarget: Live<GotoRowTarget?> get() = mutableGoto

    /**
     * A collection passes its own filter; otherwise the table builds one whose query re-filters
     * these rows.
     */
    val filters: TableFilter = filter ?: TableFilter(schema, newId) { query -> rows.applyQuery(query) }

    /** The field of [column]'s cells: the column's properties, disabled with the table. */
    internal fun fieldOf(columnId: String): Field? = columnFields[columnId]?.withDisabled(disabled)

    private fun stateOf(form: RowManager?) = TableState(
        columns = schema.columns,
        form = form,
        data = rows.allRows(),
        visibility = if (component.hidden) Visibility.Hidden else Visibility.Visible,
        validity = validity(),
    )

    /** Invalid when required and without rows, or when a row leaves a required column empty. */
    internal fun validity(): ComponentValidity {
        val live = rows.allRows()
        val messages = mutableListOf<String>()
        // A required table with no rows gets one "required" message.
        if (required && live.isEmpty()) messages += "required"
        // Hidden required columns are never checked, here or in submit().
        val requiredColumns = schema.columns.filter { it.required && !it.hidden }
        live.forEach { row ->
            requiredColumns.filter { isEmpty(row.cells[it.id]) }.forEach { messages += "row ${row.id}: ${it.title} is required" }
        }
        return if (messages.isEmpty()) ComponentValid else ComponentInvalid(messages)
    }

    /**
     * Missing cells, empty arrays and blank primitives count as empty; objects and non-empty
     * arrays count as filled.
     */
    private fun isEmpty(value: JsonElement?): Boolean = when (value) {
        null -> true
        is JsonArray -> value.isEmpty()
        is kotlinx.serialization.json.JsonPrimitive -> value.content.isBlank()
        else -> false
    }

    /**
     * Keeps the open row form and recomputes the rows and validity.
     */
    internal fun publishState() {
        mutableState.value = stateOf(state.value.form)
    }

    /** After a change of the rows: republish, drop vanished rows from selection and form, report. */
    internal fun changed(target: Target, origin: Origin) {
        // Selection and state are pruned before report, so listeners see no deleted row.
        val liveIds = rows.allRows().map { it.id }.toSet()
        // The selection is reassigned only when an id is dropped, so an unchanged selection emits
        // nothing.
        if (mutableSelected.value.any { it !in liveIds }) mutableSelected.value = mutableSelected.value.filter { it in liveIds }
        // The row form closes when its row was deleted.
        mutableState.value = stateOf(state.value.form?.takeIf { it.row.id in liveIds })
        report(target, origin)
    }

    /**
     * A cell of [manager]'s row changed (its editor wrote the new value into the row). With the
     * row form open on that row and several rows selected, the value goes to every selected row.
     */
    internal fun cellChanged(manager: RowManager, columnId: String, source: ComponentEditor, origin: Origin) {
        val selected = selection()
        // A bulk edit applies only when the edited row is in the form and is itself one of several
        // selected rows.
        if (isFormRow(manager) && selected.size > 1 && manager.row.id in selected.map { it.row.id }) {
            // Each other selected row takes the same cell value from source.
            selected.filter { it !== manager }.forEach { other -> other.assign(columnId, source) }
            // Republishes the rows because rows other than manager changed.
            rows.publish()
        }
        publishState()
        // One report for the whole edit, with the caller's origin, however many rows took the
        // value.
        report(Target.FieldValueRowUpdate, origin)
    }

    /**
     * Compared by identity: in a collection the open row lives in the collection's form.
     */
    private fun isFormRow(manager: RowManager): Boolean =
        if (collection != null) collection.state.value.form?.manager === manager else state.value.form === manager

    /**
     * Ids with no current row are dropped.
     */
    private fun selection(): List<RowManager> =
        if (collection != null) collection.selected.value else mutableSelected.value.mapNotNull { rows.find(it) }

    /** Opens the row form on [rowManager]'s row. */
    fun edit(rowManager: RowManager) {
        if (collection != null) {
            collection.edit(rowManager)
            return
        }
        // Only the manager this table currently holds for that id opens the form.
        if (rows.find(rowManager.row.id) !== rowManager) return
        mutableState.value = stateOf(rowManager)
    }

    /** Closes the row form. */
    fun close() {
        if (collection != null) {
            collection.close()
            return
        }
        // Closing with no form open emits nothing.
        if (state.value.form != null) mutableState.value = stateOf(null)
    }

    /** Moves the row form [delta] displayed rows from [manager]; the row it moved to, or null. */
    internal fun step(manager: RowManager, delta: Int): RowManager? {
        // Steps over displayed rows only, so filtered-out rows are skipped. With shown [a, b, c],
        // step(b, 1) opens c and step(c, 1) returns null.
        val shown = rows.state.value.displaying()
        val index = shown.indexOf(manager)
        if (index < 0) return null
        val next = shown.getOrNull(index + delta) ?: return null
        edit(next)
        return next
    }

    /** Selects the row [rowId]. */
    fun select(rowId: String) {
        // Unknown ids and repeats are ignored; new ids go last, keeping selection order.
        if (rows.find(rowId) == null || rowId in mutableSelected.value) return
        mutableSelected.value = mutableSelected.value + rowId
    }

    fun unselect(rowId: String) {
        if (rowId in mutableSelected.value) mutableSelected.value = mutableSelected.value - rowId
    }

    /** Selects every displayed row. */
    fun selectAll() {
        // Replaces the selection, so rows hidden by the filters become unselected.
        mutableSelected.value = rows.state.value.displaying().map { it.row.id }
    }

    fun unselectAll() {
        if (mutableSelected.value.isNotEmpty()) mutableSelected.value = emptyList()
    }

    /** Asks the table's view to bring the row [rowId] into view (and open its row form). */
    fun gotoRow(rowId: String, columnId: String? = null, focus: Boolean = false, openRowForm: Boolean = true, animate: Boolean = false) {
        val manager = rows.find(rowId) ?: return
        // -1 when the row is filtered out; the view then scrolls to the top.
        val index = rows.state.value.displaying().indexOf(manager)
        // rowEntry stays null; only a collection's row has one.
        mutableGoto.value = GotoRowTarget(index, manager, null, columnId, focus, animate, openRowForm)
    }

    fun clearGotoRowTarget() {
        mutableGoto.value = null
    }

    /**
     * Checks the row open in the row form (or, with none open, every row): [Submission.Submitted]
     * when its required cells are filled, else [Submission.Failed] saying which are empty.
     */
    suspend fun submit(): Submission {
        // In a collection only its open form counts, and only when that row belongs to this table;
        // with none, every row is checked.
        val form = if (collection != null) collection.state.value.form?.manager?.takeIf { it.table === this } else state.value.form
        val checked = form?.let { listOf(it.row) } ?: rows.allRows()
        val messages = checked.flatMap { row ->
            schema.columns.filter { it.required && !it.hidden && isEmpty(row.cells[it.id]) }.map { "${it.title} is required" }
        }
        return if (messages.isEmpty()) Submission.Submitted else Submission.Failed(messages)
    }

    /** The rows as written in the document. */
    override fun json(): JsonElement? = JsonArray(rows.allRows().map { it.toJson() })

    override fun toString(): String = "TableEditor($id)"
}

/** Makes the editor of a table field: columns from "columns" of [field]'s JSON, rows from its "value". */
fun tableEditorOf(field: Field, hook: ChangeHook, newId: () -> String): TableEditor {
    // Missing or non-array "columns" gives a table with no columns.
    val columns = readColumns(field.json["columns"], newId)
    val schema = TableSchema(field.id, field.title, columns.map { it.column })
    val editor = TableEditor(
        component = field,
        schema = schema,
        columnFields = columns.associate { it.column.id to it.field },
        rowList = readRows(field.json["value"], newId),
        parent = null,
        newId = newId,
        collection = null,
        filter = null,
    )
    // Set after construction because the hook needs the editor itself; changes before this go to
    // the no-op default.
    editor.report = { target, origin -> hook.changed(editor, target, origin) }
    return editor
}
