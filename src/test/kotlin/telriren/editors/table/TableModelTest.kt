/*
 * Exercises the table and collection editors without UI. Both editors are built from readField on
 * parsed JSON, with ChangeHook.none unless a test passes another hook. newId hands out n0, n1 and
 * so on, which gives new rows predictable ids. The tests check cell writes and validity, the row
 * form's stepping and bulk edits across selected rows, and how a collection flattens rows and
 * nested child tables into numbered display entries.
 */
package telriren.editors.table

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import telriren.editors.collection.collectionEditorOf
import telriren.editors.collection.entries.RowEntry
import telriren.editors.collection.entries.TableEntry
import telriren.editors.components.ChangeHook
import telriren.editors.document.readField
import telriren.editors.number.NumberEditor
import telriren.editors.text.TextEditor
import telriren.tools.validation.ComponentInvalid
import telriren.tools.validation.ComponentValid

/** The table and collection model without the UI. */
class TableModelTest {
    private var next = 0
    /**
     * The counter belongs to the test instance, so each test's new ids start again at n0.
     */
    private val newId: () -> String = { "n${next++}" }

    /**
     * Three rows and three columns, where r3 leaves both Name and Kind empty.
     */
    private val tableJson = """
        {"id": "t1", "type": "table", "title": "Items", "required": true,
         "columns": [
            {"id": "c1", "type": "text", "title": "Name", "required": true},
            {"id": "c2", "type": "number", "title": "Qty"},
            {"id": "c3", "type": "dropdown", "title": "Kind", "options": [{"id": "o1", "value": "A"}, {"id": "o2", "value": "B"}]}
         ],
         "value": [
            {"id": "r1", "cells": {"c1": "apple", "c2": 3, "c3": "o1"}},
            {"id": "r2", "cells": {"c1": "banana", "c2": 1, "c3": "o2"}},
            {"id": "r3", "cells": {"c2": 2}}
         ]}
    """

    private fun table(hook: ChangeHook = ChangeHook.none) =
        tableEditorOf(readField(Json.parseToJsonElement(tableJson).jsonObject), hook, newId)

    private fun TableEditor.shown() = rows.state.value.displaying().map { it.row.id }

    @Test
    fun aCellEditWritesTheRowAndTheValidity() {
        val table = table()
        // r3 has no name, a required column.
        assertTrue(table.state.value.validity is ComponentInvalid)
        (table.rows.find("r3")!!.find("c1") as TextEditor).setValue("cherry", Origin.User)
        // The cell editor writes straight into the row's cells. The table's validity turns valid
        // once the name is filled, and json() carries the new value.
        assertEquals(JsonPrimitive("cherry"), table.rows.find("r3")!!.row.cells["c1"])
        assertTrue(table.state.value.validity is ComponentValid)
        val cells = (table.json() as JsonArray)[2].jsonObject["cells"]!!.jsonObject
        assertEquals("cherry", cells["c1"]!!.jsonPrimitive.content)
    }

    @Test
    fun theRowFormMovesAndEditsSelectedRowsInBulk() {
        val table = table()
        val first = table.rows.find("r1")!!
        // edit opens the row form on the given manager itself, not a copy.
        table.edit(first)
        assertSame(first, table.state.value.form)
        // next and prev step the form through rows in table order.
        table.state.value.form!!.next()
        assertEquals("r2", table.state.value.form!!.row.id)
        table.state.value.form!!.prev()
        assertEquals("r1", table.state.value.form!!.row.id)

        // With r1 and r2 selected, setting c2 through r1's editor also writes 9 into r2's cells
        // and r2's own editor state, while unselected r3 keeps 2.
        table.select("r1")
        table.select("r2")
        (first.find("c2") as NumberEditor).setValue(9.0, Origin.User)
        assertEquals(9.0, table.rows.find("r2")!!.row.cells["c2"]!!.jsonPrimitive.content.toDouble(), 0.0)
        assertEquals(9.0, (table.rows.find("r2")!!.find("c2") as NumberEditor).state.value.data)
        assertEquals(2.0, table.rows.find("r3")!!.row.cells["c2"]!!.jsonPrimitive.content.toDouble(), 0.0)

        // close clears the form.
        table.close()
        assertNull(table.state.value.form)
    }

    /**
     * s1 is the root schema with s2 as its child, and row a holds one s2 child row, b.
     */
    private val collectionJson = """
        {"id": "k1", "type": "collection", "title": "Sites",
         "schemas": [
            {"id": "s1", "title": "Site", "root": true, "columns": [{"id": "c1", "type": "text", "title": "Name"}], "children": ["s2"]},
            {"id": "s2", "title": "Check", "columns": [{"id": "d1", "type": "text", "title": "Note"}]}
         ],
         "value": [
            {"id": "a", "cells": {"c1": "north"}, "children": {"s2": [{"id": "b", "cells": {"d1": "ok"}}]}}
         ]}
    """

    @Test
    fun aCollectionNestsTablesBySchema() {
        val collection = collectionEditorOf(readField(Json.parseToJsonElement(collectionJson).jsonObject), ChangeHook.none, newId)
        val root = collection.root()
        assertEquals(listOf("a"), root.shown())
        val a = root.rows.find("a")!!
        // While collapsed, the entries are just the root rows, numbered from 1.
        assertEquals(listOf(1), collection.state.value.entries.map { (it as RowEntry).number })

        // Expanding a adds a TableEntry for its s2 table and then row b, three entries in all. b's
        // manager records a as parent and s2 as schema.
        collection.expand(a)
        val entries = collection.state.value.entries
        assertEquals(3, entries.size)
        assertTrue(entries[1] is TableEntry)
        val b = (entries[2] as RowEntry).manager
        assertEquals("b", b.row.id)
        assertSame(a, b.parent)
        assertEquals("s2", b.tableSchemaId)

        collection.edit(b)
        assertSame(b, collection.state.value.form!!.manager)
        // addFormAfter inserts a sibling after b at index 1 and moves the form to it, so a's s2
        // children grow to two in json().
        val added = collection.addFormAfter()
        assertEquals(1, added!!.index)
        assertSame(added.row, collection.state.value.form!!.manager)
        val children = (collection.json() as JsonArray)[0].jsonObject["children"]!!.jsonObject["s2"]!!.jsonArray
        assertEquals(2, children.size)

        // filters.schemas lists both schemas in declared order, and selecting s2 makes it the
        // current filter schema.
        assertEquals(listOf("s1", "s2"), collection.filters.schemas.all().map { it.id })
        collection.filters.select(collection.filters.schemas.table("s2")!!)
        assertEquals("s2", collection.filters.current.value.schema.id)
    }
}
