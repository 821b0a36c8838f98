package telriren.table

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One row of a table, as held in the document: its [cells] by column id and, in a collection, its
 * nested rows by table schema id.
 */
class Row(
    val id: String,
    cells: Map<String, JsonElement> = emptyMap(),
    children: Map<String, List<Row>> = emptyMap(),
    private val extra: Map<String, JsonElement> = emptyMap(),
) {
    /**
     * Private copies of the inputs, guarded by their own locks. The cells and children getters
     * return snapshots, not these maps.
     */
    private val cellValues = LinkedHashMap(cells)
    private val childRows = LinkedHashMap<String, MutableList<Row>>().also { map ->
        children.forEach { (k, v) -> map[k] = v.toMutableList() }
    }

    /** The cell values by column id; an empty cell has no entry. */
    val cells: Map<String, JsonElement> get() = synchronized(cellValues) { LinkedHashMap(cellValues) }

    /** The nested rows of a collection row, by table schema id. */
    val children: Map<String, List<Row>> get() = synchronized(childRows) { childRows.mapValues { it.value.toList() } }

    /** Sets (or, with null, clears) the value of one cell. */
    internal fun set(columnId: String, value: JsonElement?) {
        synchronized(cellValues) {
            // A JsonNull counts as empty, so it is removed like null and never stored or written.
            if (value == null || value is JsonNull) cellValues.remove(columnId) else cellValues[columnId] = value
        }
    }

    /** The list of nested rows of [schemaId], created empty on first use; the nested table edits it. */
    internal fun childList(schemaId: String): MutableList<Row> =
        synchronized(childRows) { childRows.getOrPut(schemaId) { mutableListOf() } }

    /** The row as written in the document's value. */
    fun toJson(): JsonObject {
        // The extra entries go in first, so "id", "cells" and "children" overwrite any extra
        // entries of the same name.
        val map = LinkedHashMap<String, JsonElement>(extra)
        map["id"] = JsonPrimitive(id)
        map["cells"] = JsonObject(cells)
        val kids = children
        // childList creates an entry even before any row is added, so then "children" is written
        // with an empty array for that schema.
        if (kids.isNotEmpty()) {
            map["children"] = JsonObject(kids.mapValues { (_, rows) -> JsonArray(rows.map { it.toJson() }) })
        }
        return JsonObject(map)
    }

    override fun toString(): String = "Row($id)"
}
