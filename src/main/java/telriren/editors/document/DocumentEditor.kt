package telriren.editors.document

import cinematic.Live
import cinematic.MutableLive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import telriren.Document
import telriren.FieldPosition
import telriren.IdentityGenerator
import telriren.Page
import telriren.collections.PageCollectionState
import telriren.editors.components.ChangeHook
import telriren.editors.components.ComponentEditor
import telriren.editors.table.Origin
import telriren.events.ChangeEvent
import telriren.events.Target

/**
 * An open document: its pages, the editors of its fields and where they are placed. Every change
 * made through an editor reaches [onChange]; [toDocument] gives the document with the current
 * values.
 */
class DocumentEditor internal constructor(
    val id: String,
    val identifier: String,
    val name: String,
    val fileId: String,
    val layout: LayoutConfig,
    private val root: JsonObject,
    private val identity: IdentityGenerator,
    private val onChange: ((DocumentEditor, ChangeEvent) -> Unit)?,
) {
    internal class PositionEntry(val position: FieldPosition, val json: JsonObject)
    internal class PageEntry(val page: Page, val json: JsonObject, val positions: List<PositionEntry>)
    internal class FieldEntry(val id: String, val json: JsonObject, val editor: ComponentEditor)

    private val pageEntries = mutableListOf<PageEntry>()
    /**
     * Insertion order is the document's field order, which fields() and toJson keep.
     */
    private val fieldEntries = LinkedHashMap<String, FieldEntry>()

    /** The pages; select, duplicate and delete go through it. */
    val pages: PageCollection = PageCollection(this)

    /**
     * Each field editor reports through this hook, which adds the page and the position to the
     * event.
     */
    internal val hook = ChangeHook { editor, target, origin -> changed(editor, target, origin) }

    internal fun add(field: FieldEntry) {
        fieldEntries[field.id] = field
    }

    internal fun add(page: PageEntry, at: Int = pageEntries.size) {
        pageEntries.add(at, page)
    }

    internal fun publishPages(selected: Page?) {
        val all = pageEntries.map { it.page }
        // The selection is kept only while its page exists. Otherwise the first page is selected,
        // or none when there are no pages.
        pages.mutableState.value = PageCollectionState(all, selected?.takeIf { it in all } ?: all.firstOrNull())
    }

    /** The editors of the page's fields, in the order of its field positions. */
    fun fields(page: Page): List<ComponentEditor> =
        entry(page)?.positions?.mapNotNull { fieldEntries[it.position.field]?.editor }?.distinct() ?: emptyList()

    /** The page's field positions, keyed by the id of the field each one shows (`editor.component.id`). */
    fun positions(page: Page): Map<String, FieldPosition> {
        val map = LinkedHashMap<String, FieldPosition>()
        // When a field is placed more than once on a page, its first position wins.
        entry(page)?.positions?.forEach { map.putIfAbsent(it.position.field, it.position) }
        return map
    }

    /** The editor of the field with this id, on any page. */
    fun field(id: String): ComponentEditor? = fieldEntries[id]?.editor

    /** Every field editor, in the order of the document's fields. */
    fun fields(): List<ComponentEditor> = fieldEntries.values.map { it.editor }

    private fun entry(page: Page) = pageEntries.firstOrNull { it.page.id == page.id }

    private fun changed(editor: ComponentEditor, target: Target, origin: Origin) {
        // Matched by identity. An editor not registered here falls back to its own id.
        val fieldId = fieldEntries.values.firstOrNull { it.editor === editor }?.id ?: editor.id
        val selected = pages.state.value.page
        // A field shown on several pages is reported on the selected page when it appears there,
        // else on the first page showing it.
        val entry = pageEntries.firstOrNull { it.page == selected && it.positions.any { p -> p.position.field == fieldId } }
            ?: pageEntries.firstOrNull { it.positions.any { p -> p.position.field == fieldId } }
        val position = entry?.positions?.firstOrNull { it.position.field == fieldId }?.position
        // When no page shows the field, the event has no page and no position.
        onChange?.invoke(this, ChangeEvent(target, entry?.page, editor, position?.id, editor.state.value.data, origin))
    }

    internal fun select(page: Page) {
        if (entry(page) == null) return
        // Takes the stored Page instance for the same id, not the one passed in.
        pages.mutableState.value = pages.mutableState.value.copy(page = entry(page)!!.page)
    }

    /**
     * A copy of the page after it, with new ids for the page, its field positions and its
     * fields; the fields keep their values when [copyValues], else they are empty.
     */
    internal fun duplicate(page: Page, copyValues: Boolean): Page? {
        val source = entry(page) ?: return null
        val newPage = Page(identity.generate(), source.page.name)
        // Maps old field id to new field id. A field placed twice on the page gets one copy, and
        // both new positions point to it.
        val newIds = LinkedHashMap<String, String>()
        val positions = source.positions.mapNotNull { pos ->
            val old = fieldEntries[pos.position.field] ?: return@mapNotNull null
            val newFieldId = newIds.getOrPut(old.id) {
                val fieldId = identity.generate()
                // The id is replaced and the old value removed. The current value is added back
                // only when copying values and it is not null.
                val json = JsonObject(old.json + ("id" to JsonPrimitive(fieldId)) - "value" +
                    (if (copyValues) listOfNotNull(old.editor.json()?.let { "value" to it }) else emptyList()))
                val field = readField(json, identity)
                add(FieldEntry(fieldId, json, fieldEditorOf(field, field, json["value"], identity, hook)))
                fieldId
            }
            val positionId = identity.generate()
            PositionEntry(
                pos.position.copy(id = positionId, field = newFieldId, pageId = newPage.id),
                JsonObject(pos.json + mapOf("id" to JsonPrimitive(positionId), "field" to JsonPrimitive(newFieldId))),
            )
        }
        val pageJson = JsonObject(source.json + ("id" to JsonPrimitive(newPage.id)))
        // Inserted right after the source page.
        add(PageEntry(newPage, pageJson, positions), pageEntries.indexOf(source) + 1)
        // The selection does not move to the new page.
        publishPages(pages.state.value.page)
        onChange?.invoke(this, ChangeEvent(Target.PageCreate, newPage, null, null, newPage, Origin.User))
        return newPage
    }

    /**
     * Deletes the page and the fields shown on no other page; the last page is never deleted.
     * When the page was selected, the one now at its place (or the one before) is selected.
     */
    internal fun delete(page: Page): Boolean {
        val entry = entry(page) ?: return false
        // The last page is kept, so the document always has at least one page once it has any.
        if (pageEntries.size <= 1) return false
        val index = pageEntries.indexOf(entry)
        pageEntries.remove(entry)
        // A field still placed on another page keeps its editor.
        val shown = pageEntries.flatMap { e -> e.positions.map { it.position.field } }.toSet()
        entry.positions.map { it.position.field }.filter { it !in shown }.forEach { fieldEntries.remove(it) }
        val selected = pages.state.value.page
        // The page now at the deleted index is selected, or the new last one. For example,
        // deleting index 2 of 3 pages selects index min(2, 1) = 1.
        publishPages(if (selected?.id == entry.page.id) pageEntries[minOf(index, pageEntries.size - 1)].page else selected)
        onChange?.invoke(this, ChangeEvent(Target.PageDelete, entry.page, null, null, entry.page, Origin.User))
        return true
    }

    /** The document as JSON, with the current pages and values. */
    fun toJson(): JsonObject = JsonObject(root + mapOf(
        "pages" to JsonArray(pageEntries.map { p ->
            JsonObject(p.json + ("fieldPositions" to JsonArray(p.positions.map { it.json })))
        }),
        "fields" to JsonArray(fieldEntries.values.map { f ->
            val value: JsonElement? = f.editor.json()
            // The stored value is removed first, so an emptied field is written with no "value"
            // key.
            JsonObject(f.json - "value" + listOfNotNull(value?.let { "value" to it }))
        }),
    ))

    /** The document with the current pages and values. */
    fun toDocument(): Document = Document(toJson())

    override fun toString(): String = "DocumentEditor($id)"
}

/** The pages of a document and the selected one ([state]). */
class PageCollection internal constructor(private val editor: DocumentEditor) {

    internal val mutableState = MutableLive(PageCollectionState(emptyList(), null))

    val state: Live<PageCollectionState> get() = mutableState

    fun select(page: Page) = editor.select(page)

    /** Duplicates the page after itself, copying the values or not; returns the new page. */
    fun duplicate(page: Page, copyValues: Boolean): Page? = editor.duplicate(page, copyValues)

    /** Deletes the page unless it is the last one; returns whether it was deleted. */
    fun delete(page: Page): Boolean = editor.delete(page)
}
