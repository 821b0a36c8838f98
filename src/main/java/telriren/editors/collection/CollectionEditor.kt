package telriren.editors.collection

import cinematic.Live
import cinematic.MutableLive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import telriren.editors.collection.entries.CollectionEntry
import telriren.editors.collection.entries.RowEntry
import telriren.editors.collection.entries.TableEntry
import telriren.editors.components.ChangeHook
import telriren.editors.components.FieldBackedEditor
import telriren.editors.components.ComponentState
import telriren.editors.table.ColumnDef
import telriren.editors.table.GotoRowTarget
import telriren.editors.table.Origin
import telriren.editors.table.RowQuery
import telriren.editors.table.TableEditor
import telriren.editors.table.readRows
import telriren.editors.table.readSchemas
import telriren.editors.utils.Submission
import telriren.events.Target
import telriren.fields.Field
import telriren.fields.FieldType
import telriren.table.Row
import telriren.table.TableSchema
import telriren.tools.validation.ComponentInvalid
import telriren.tools.validation.ComponentValid
import telriren.tools.validation.ComponentValidity
import telriren.tools.visibility.Visibility

/**
 * The state of a collection: the lines of its list ([entries]: rows of the root table, and below
 * each expanded row the headers and rows of its nested tables), the row open in the row form
 * ([form]), and the root rows as [data].
 */
data class CollectionState(
    val entries: List<CollectionEntry>,
    val form: RowEntry?,
    override val data: List<Row>,
    override val visibility: Visibility,
    override val validity: ComponentValidity,
) : ComponentState

/** A row added by [CollectionEditor.addFormAfter]: its manager and its index among its table's rows. */
data class AddedRow(val row: RowManager, val index: Int)

/**
 * The editor of a collection field: tables nested in rows, one table schema per kind. The root
 * table is [root]; the nested table of a row for each child schema is made when first needed.
 */
class CollectionEditor internal constructor(
    override val component: Field,
    schemaList: List<Pair<TableSchema, List<ColumnDef>>>,
    rowList: MutableList<Row>,
    private val newId: () -> String,
) : FieldBackedEditor(component) {

    /**
     * collectionEditorOf sets this after construction. Until then, changes are reported nowhere.
     */
    internal var report: (Target, Origin) -> Unit = { _, _ -> }

    override val type: FieldType get() = FieldType.collection

    private val schemas: List<TableSchema> = schemaList.map { it.first }
    /**
     * The lookup is by schema id, then by column id. A schema without columns gets an empty map.
     */
    private val columnFields: Map<String, Map<String, Field>> =
        schemaList.associate { (schema, columns) -> schema.id to columns.associate { it.column.id to it.field } }
    /**
     * first throws when no schema is root. collectionEditorOf always marks one as root.
     */
    private val rootSchema: TableSchema = schemas.first { it.root }

    /**
     * Queries are kept per schema id so that nested tables made later get the same query.
     */
    private val queries = HashMap<String, RowQuery?>()
    /**
     * The key is (row id, child schema id). Each nested table is made once and reused after that.
     */
    private val nested = HashMap<Pair<String, String>, TableEditor>()
    private val expanded = mutableSetOf<String>()

    val filters: FilterCollection = FilterCollection(schemas, newId) { schemaId, query -> applyQuery(schemaId, query) }

    /**
     * Initialisers run in order. filters, columnFields and queries must exist before this line,
     * and rootTable before mutableState, whose stateOf reads it.
     */
    private val rootTable: TableEditor = tableOf(rootSchema, rowList, null)

    /**
     * The first state has no row form open.
     */
    private val mutableState = MutableLive(stateOf(null))
    override val state: Live<CollectionState> get() = mutableState

    private val mutableSelected = MutableLive<List<RowManager>>(emptyList())
    /** The selected rows (all of one table). */
    val selected: Live<List<RowManager>> get() = mutableSelected

    private val mutableGoto = MutableLive<GotoRowTarget?>(null)
    val gotoRowTarget: Live<GotoRowTarget?> get() = mutableGoto

    private fun tableOf(schema: TableSchema, rows: MutableList<Row>, parent: RowManager?): TableEditor {
        // Each table's field copies the collection's disabled flag.
        val field = Field(
            id = schema.id,
            type = FieldType.table,
            identifier = schema.id,
            title = schema.title,
            disabled = component.disabled,
        )
        val table = TableEditor(
            component = field,
            schema = schema,
            columnFields = columnFields[schema.id].orEmpty(),
            rowList = rows,
            parent = parent,
            newId = newId,
            collection = this,
            filter = filters.filterOf(schema.id),
        )
        // Every table's changes go through changed, so the state is republished and the hook is
        // told.
        table.report = { target, origin -> changed(target, origin) }
        // A query already applied to this schema also applies to a table made later.
        queries[schema.id]?.let { table.rows.applyQuery(it) }
        return table
    }

    /** The root table. */
    fun root(): TableEditor = rootTable

    /** The nested tables of [manager]'s row, one per child schema of its table's schema. */
    internal fun nestedTables(manager: RowManager): List<TableEditor> =
        manager.table.schema.children.mapNotNull { childId ->
            val schema = schemas.firstOrNull { it.id == childId } ?: return@mapNotNull null
            // Access to the map is under its own lock, and getOrPut makes a table at most once per
            // pair.
            synchronized(nested) {
                nested.getOrPut(manager.row.id to childId) { tableOf(schema, manager.row.childList(childId), manager) }
            }
        }

    private fun entries(): List<CollectionEntry> {
        val out = mutableListOf<CollectionEntry>()
        // The walk is depth first. Each displayed row is followed, when expanded, by each nested
        // table's header and rows, one level deeper.
        fun addTable(table: TableEditor, depth: Int) {
            table.rows.state.value.displaying().forEachIndexed { i, manager ->
                val open = manager.row.id in expanded
                // Row numbers start at 1 and count only the displayed rows of their own table.
                out += RowEntry(manager, i + 1, table, depth, open)
                if (open) nestedTables(manager).forEach { child ->
                    out += TableEntry(child, manager, depth + 1)
                    addTable(child, depth + 1)
                }
            }
        }
        addTable(rootTable, 0)
        return out
    }

    /** Whether [row] is still in its table (and its ancestors in theirs). */
    private fun alive(manager: RowManager): Boolean =
        manager.table.rows.find(manager.row.id) === manager && (manager.parent?.let { alive(it) } ?: true)

    private fun stateOf(form: RowManager?): CollectionState {
        val entries = entries()
        // The form is kept only while its row is alive. A row not listed (under a collapsed parent
        // or not displayed) still gets an entry. If it is not displayed, its index is 0, since
        // indexOf gives -1.
        val formEntry = form?.takeIf { alive(it) }?.let { m ->
            entries.filterIsInstance<RowEntry>().firstOrNull { it.manager === m }
                ?: RowEntry(m, m.table.rows.state.value.displaying().indexOf(m) + 1, m.table, depthOf(m), m.row.id in expanded)
        }
        return CollectionState(
            entries = entries,
            form = formEntry,
            data = rootTable.rows.allRows(),
            visibility = if (component.hidden) Visibility.Hidden else Visibility.Visible,
            validity = validity(),
        )
    }

    /**
     * The depth is the number of ancestor rows, 0 for a root row.
     */
    private fun depthOf(manager: RowManager): Int = generateSequence(manager.parent) { it.parent }.count()

    /**
     * By default the row form open now stays open.
     */
    private fun publish(form: RowManager? = state.value.form?.manager) {
        mutableState.value = stateOf(form)
    }

    /** After a change in any table: republish, drop vanished rows from the selection, report. */
    private fun changed(target: Target, origin: Origin) {
        // The selection is only reassigned when one of its rows has vanished.
        if (mutableSelected.value.any { !alive(it) }) mutableSelected.value = mutableSelected.value.filter { alive(it) }
        // The state is published before report, so the hook sees it updated.
        publish()
        report(target, origin)
    }

    private fun applyQuery(schemaId: String, query: RowQuery?) {
        queries[schemaId] = query
        // The nested tables are copied under the lock. The query then goes to the root and to
        // every nested table of that schema.
        val tables = listOf(rootTable) + synchronized(nested) { nested.values.toList() }
        tables.filter { it.schema.id == schemaId }.forEach { it.rows.applyQuery(query) }
        publish()
    }

    /** Required: at least one root row; and every row (nested ones too) fills its required columns. */
    private fun validity(): ComponentValidity {
        val messages = mutableListOf<String>()
        val rootRows = rootTable.rows.allRows()
        // Required only asks for a root row. Nested tables may be empty.
        if (required && rootRows.isEmpty()) messages += "required"
        fun check(schema: TableSchema, rows: List<Row>) {
            // Hidden columns are never checked, even when they are required.
            val requiredColumns = schema.columns.filter { it.required && !it.hidden }
            rows.forEach { row ->
                requiredColumns.filter { isEmpty(row.cells[it.id]) }.forEach { messages += "row ${row.id}: ${it.title} is required" }
                // Child rows are read from the row itself, so rows whose nested table was never
                // made are checked too.
                schema.children.forEach { childId ->
                    schemas.firstOrNull { it.id == childId }?.let { check(it, row.children[childId].orEmpty()) }
                }
            }
        }
        check(rootSchema, rootRows)
        return if (messages.isEmpty()) ComponentValid else ComponentInvalid(messages)
    }

    /**
     * A missing value, an empty array or a blank primitive counts as empty. An object never does.
     */
    private fun isEmpty(value: JsonElement?): Boolean = when (value) {
        null -> true
        is JsonArray -> value.isEmpty()
        is JsonPrimitive -> value.content.isBlank()
        is JsonObject -> false
    }

    /** Lists (or stops listing) the nested tables of [manager]'s row below it. */
    fun expand(manager: RowManager, expand: Boolean = true) {
        // add and remove return whether the set changed. Publishing happens only then.
        val changed = if (expand) expanded.add(manager.row.id) else expanded.remove(manager.row.id)
        if (changed) publish()
    }

    /** Opens the row form on [entry]'s row. */
    fun edit(entry: RowEntry) = edit(entry.manager)

    /** Opens the row form on [rowManager]'s row (its parent rows are expanded, so it is listed). */
    fun edit(rowManager: RowManager) {
        // A row that was removed does not open the form.
        if (!alive(rowManager)) return
        // All ancestors are expanded so the row is listed. Nothing collapses them again.
        generateSequence(rowManager.parent) { it.parent }.forEach { expanded.add(it.row.id) }
        publish(rowManager)
    }

    /** Closes the row form. */
    fun close() {
        // There is no publish when no form is open.
        if (state.value.form != null) publish(null)
    }

    /**
     * Adds a row right after the one open in the row form, in the same table, and opens the form
     * on it; null when no form is open or the row could not be added.
     */
    fun addFormAfter(): AddedRow? {
        val form = state.value.form ?: return null
        val table = form.manager.table
        val added = table.rows.appendAfter(form.manager.row.id) ?: return null
        edit(added)
        // The index is the row's position in its table after the add.
        return AddedRow(added, table.rows.position(added.row.id))
    }

    /** Selects [manager]'s row; a row of another table than the selected ones starts a new selection. */
    fun select(manager: RowManager) {
        val current = mutableSelected.value
        // Selecting a row that is already selected changes nothing.
        if (current.any { it === manager }) return
        // An empty selection passes the all check, so the row starts it.
        mutableSelected.value = if (current.all { it.table === manager.table }) current + manager else listOf(manager)
    }

    fun unselect(manager: RowManager) {
        if (mutableSelected.value.any { it === manager }) mutableSelected.value = mutableSelected.value.filter { it !== manager }
    }

    /** Selects every displayed row of [table]. */
    fun selectAll(table: TableEditor) {
        // This replaces the whole selection, including rows of another table.
        mutableSelected.value = table.rows.state.value.displaying()
    }

    fun unselectAll() {
        if (mutableSelected.value.isNotEmpty()) mutableSelected.value = emptyList()
    }

    private fun findManager(rowId: String): RowManager? {
        fun search(table: TableEditor): RowManager? {
            // Each table is searched before the nested tables of its rows. This makes every row's
            // nested tables, since nestedTables creates them on demand.
            table.rows.find(rowId)?.let { return it }
            table.rows.state.value.rows.forEach { m -> nestedTables(m).forEach { t -> search(t)?.let { return it } } }
            return null
        }
        return search(rootTable)
    }

    /** Asks the collection's view to bring the row [rowId] (of any table) into view and open its row form. */
    fun gotoRow(rowId: String, columnId: String? = null, focus: Boolean = false, openRowForm: Boolean = true, animate: Boolean = false) {
        // An unknown row id does nothing.
        val manager = findManager(rowId) ?: return
        // Ancestors are expanded and the state published first, so the entries can include the
        // row.
        generateSequence(manager.parent) { it.parent }.forEach { expanded.add(it.row.id) }
        publish()
        val entries = state.value.entries
        // A row that is not displayed gets index -1 and no entry.
        val index = entries.indexOfFirst { it is RowEntry && it.manager === manager }
        val entry = entries.getOrNull(index) as? RowEntry
        // The manager and entry are passed only when the row form should open.
        mutableGoto.value = GotoRowTarget(index, manager.takeIf { openRowForm }, entry?.takeIf { openRowForm }, columnId, focus, animate, openRowForm)
    }

    fun clearGotoRowTarget() {
        mutableGoto.value = null
    }

    /** Checks the row open in the row form: see [TableEditor.submit]. */
    suspend fun submit(): Submission {
        // With no form open, the whole collection's validity decides. Otherwise only the form's
        // table is submitted.
        val form = state.value.form ?: return if (validity() is ComponentValid) Submission.Submitted else Submission.Failed(listOf("invalid"))
        return form.table.submit()
    }

    /** The root rows as written in the document, nested rows inside them. */
    override fun json(): JsonElement? = rootTable.json()

    override fun toString(): String = "CollectionEditor($id)"
}

/**
 * Makes the editor of a collection field: schemas from "schemas" of [field]'s JSON (a list of
 * {"id", "title", "root", "columns", "children"}), root rows from its "value".
 */
fun collectionEditorOf(field: Field, hook: ChangeHook, newId: () -> String): CollectionEditor {
    var schemas = readSchemas(field.json["schemas"], newId)
    // With no schemas, one schema is made from the field's id and title, without columns.
    if (schemas.isEmpty()) schemas = listOf(TableSchema(field.id, field.title, emptyList()) to emptyList())
    if (schemas.none { it.first.root }) {
        val (first, columns) = schemas.first()
        // The first schema is made root, and its other properties are kept.
        schemas = listOf(TableSchema(first.id, first.title, first.columns, true, first.children) to columns) + schemas.drop(1)
    }
    // The root schema goes first, so the filters offer it first.
    schemas = schemas.sortedBy { if (it.first.root) 0 else 1 }
    // The hook is connected after the editor exists, so the root rows read here are never
    // reported.
    val editor = CollectionEditor(field, schemas, readRows(field.json["value"], newId), newId)
    editor.report = { target, origin -> hook.changed(editor, target, origin) }
    return editor
}
