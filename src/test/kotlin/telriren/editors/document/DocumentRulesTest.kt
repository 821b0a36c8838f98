/*
 * Checks the document rules with no UI, through editorOf and the field editors. The rules cover
 * which empty values make a required field invalid, hidden fields staying hidden, number parsing
 * and writing, duplicating and deleting pages, disabled fields under user and host edits, and
 * schema errors. The helper open builds pages p1, p2 and so on from id lists, with positions named
 * fp_ plus the field id. It sends every error and change event into the two lists, and each test
 * reads those lists afterwards.
 */
package telriren.editors.document

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import telriren.Page
import telriren.editors.components.ComponentEditor
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.image.ImageEditor
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.number.NumberEditor
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.editors.text.TextEditor
import telriren.events.ChangeEvent
import telriren.events.Target
import telriren.schemas.SchemaError
import telriren.tools.validation.ComponentInvalid
import telriren.tools.visibility.Visibility
import telriren.utils.Attachment

/** The rules of the document model, through editorOf -> DocumentEditor -> the field editors. */
class DocumentRulesTest {
    /**
     * JUnit creates a new instance for each test method, so each test starts with both lists
     * empty.
     */
    private val changes = mutableListOf<ChangeEvent>()
    private val errors = mutableListOf<Throwable>()

    /** A document with one page per list of field ids. */
    private fun open(fields: String, vararg pages: List<String>, validate: Boolean = true) = editorOf(
        """{"id": "d1", "fields": [$fields], "pages": [${pages.mapIndexed { i, ids ->
            """{"id": "p${i + 1}", "name": "Page ${i + 1}", "fieldPositions": [${ids.joinToString { """{"id": "fp_$it", "field": "$it"}""" }}]}"""
        }.joinToString()}]}""",
        validateSchema = validate,
        onError = { errors += it },
        onChange = { _, e -> changes += e },
    )

    /**
     * A field counts as invalid when its validity is any ComponentInvalid.
     */
    private val ComponentEditor.invalid get() = state.value.validity is ComponentInvalid
    private fun DocumentEditor.pageList() = pages.state.value.pages
    private fun DocumentEditor.values(page: Page) = fields(page).map { it.state.value.data }

    @Test
    fun requiredFieldIsInvalidWhileEmptyAndValidOnceFilled() {
        val doc = open(
            """{"id": "t", "type": "text", "required": true, "value": ""},
               {"id": "n", "type": "number", "required": true},
               {"id": "d", "type": "dropdown", "required": true, "options": [{"id": "o1", "value": "A"}]},
               {"id": "m", "type": "multiSelect", "required": true, "options": [{"id": "o1", "value": "A"}]},
               {"id": "i", "type": "image", "required": true},
               {"id": "free", "type": "text"}""",
            listOf("t", "n", "d", "m", "i", "free"),
        )
        // doc.fields() returns editors in declared order, so the first five destructure to t, n,
        // d, m and i.
        val (t, n, d, m, i) = doc.fields()
        val free = doc.field("free")!!
        // Every required field starts invalid, including the text whose value is an empty string.
        // Only the optional field is valid.
        assertEquals(listOf(true, true, true, true, true, false), listOf(t, n, d, m, i, free).map { it.invalid })

        (t as TextEditor).setValue("   ")
        // A value of only spaces counts as empty.
        assertTrue("blank text counts as empty", t.invalid)
        // From here each field gets a value. The number gets zero, which still counts as filled.
        t.setValue("x")
        (n as NumberEditor).setValue(0.0)
        (d as DropdownEditor).select(d.options[0], Origin.User)
        (m as MultiSelectEditor).select(m.options[0], Origin.User)
        (i as ImageEditor).add(listOf(Attachment("a1", "https://example.com/a.png")), Origin.User)
        assertEquals(listOf(false, false, false, false, false), listOf(t, n, d, m, i).map { it.invalid })

        // Removing the only selected option or the only image makes those fields invalid again.
        m.unselect(m.options[0], Origin.User)
        i.remove(i.value, Origin.User)
        assertTrue(m.invalid && i.invalid)
    }

    @Test
    fun hiddenFieldsAndTablesStayHiddenAfterAnEdit() {
        val doc = open(
            """{"id": "h", "type": "text", "hidden": true}, {"id": "v", "type": "text"},
               {"id": "ht", "type": "table", "hidden": true, "columns": [{"id": "c1", "type": "text"}], "value": []}""",
            listOf("h", "v", "ht"),
        )
        val (h, v, ht) = doc.fields()
        (h as TextEditor).setValue("secret")
        (ht as TableEditor).rows.append()
        // Neither the text edit nor the appended row changes the hidden fields' visibility.
        assertEquals(listOf(Visibility.Hidden, Visibility.Visible, Visibility.Hidden), listOf(h, v, ht).map { it.state.value.visibility })
    }

    @Test
    fun numbersAreReadWithoutGroupingCommasAndWrittenAsNumbers() {
        // Quoted numbers lose grouping commas and accept a leading dot: "1,234.5" gives 1234.5 and
        // "-.25" gives -0.25. Text such as "12abc" or "1.2.3" gives null plus a SchemaError at
        // that field's value path.
        val doc = open(
            """{"id": "a", "type": "number", "value": "1,234.5"}, {"id": "b", "type": "number", "value": 7},
               {"id": "c", "type": "number", "value": "-.25"}, {"id": "x", "type": "number", "value": "12abc"},
               {"id": "y", "type": "number", "value": "1.2.3"}""",
            listOf("a", "b", "c", "x", "y"),
        )
        assertEquals(listOf(1234.5, 7.0, -0.25, null, null), doc.fields().map { (it as NumberEditor).value })
        assertEquals(listOf("document.fields[3].value", "document.fields[4].value"), errors.map { (it as SchemaError).path })
        // Read values are written back as JSON numbers rather than strings, and unreadable ones
        // are written with no value key at all.
        val written = doc.toJson()["fields"]!!.jsonArray.map { it.jsonObject["value"]?.jsonPrimitive }
        assertEquals(listOf(false, false, false), written.take(3).map { it!!.isString })
        assertEquals(1234.5, written[0]!!.double, 0.0)
        assertEquals(listOf(null, null), written.drop(3))
    }

    @Test
    fun duplicatedPageComesNextWithNewIdsAndCopiesValuesOnlyWhenAsked() {
        val doc = open(
            """{"id": "f1", "type": "text", "required": true, "value": "Ann"}, {"id": "f2", "type": "number", "value": 5},
               {"id": "f3", "type": "text"}""",
            listOf("f1", "f2"), listOf("f3"),
        )
        val (p1, p2) = doc.pageList()
        // Each duplicate is inserted right after p1, so the later copy lands first: p1, empty,
        // withValues, p2.
        val withValues = doc.pages.duplicate(p1, copyValues = true)!!
        val empty = doc.pages.duplicate(p1, copyValues = false)!!
        assertEquals(listOf(p1, empty, withValues, p2), doc.pageList())
        assertEquals(listOf(Target.PageCreate, Target.PageCreate), changes.map { it.target })
        // All four pages have distinct ids.
        assertEquals(4, doc.pageList().map { it.id }.toSet().size)

        val copies = doc.fields(withValues) + doc.fields(empty)
        // Four copies plus f1 and f2 give six distinct ids, so every copied field gets a new id.
        assertEquals(6, (copies.map { it.id } + listOf("f1", "f2")).toSet().size)
        val positionIds = (doc.positions(withValues).values + doc.positions(empty).values).map { it.id }
        assertEquals(6, (positionIds + listOf("fp_f1", "fp_f2")).toSet().size)
        // Each copy's positions are keyed by the copied field ids, in the same order as fields().
        assertEquals(copies.map { it.id }, (doc.positions(withValues).keys + doc.positions(empty).keys).toList())

        assertEquals(listOf("Ann", 5.0), doc.values(withValues))
        assertEquals(listOf(null, null), doc.values(empty))
        // The empty copy keeps the required flag, so it starts invalid.
        assertTrue("an empty copy of a required field is invalid", doc.fields(empty)[0].invalid)

        (doc.fields(withValues)[0] as TextEditor).setValue("Bea")
        // Editing a copy leaves the source page untouched, and the change event names the copy's
        // page.
        assertEquals(listOf("Ann", 5.0), doc.values(p1))
        assertEquals(withValues, changes.last().page)
        val json = doc.toJson()
        assertEquals(4, json["pages"]!!.jsonArray.size)
        // Seven fields: the three originals plus two copies from each of the two duplicates.
        assertEquals(7, json["fields"]!!.jsonArray.size)
    }

    @Test
    fun deletedPageTakesItsOwnFieldsSelectsTheNextPageAndTheLastPageStays() {
        val doc = open(
            """{"id": "f1", "type": "text"}, {"id": "f2", "type": "text"}, {"id": "f3", "type": "text"}""",
            listOf("f1"), listOf("f1", "f2"), listOf("f3"),
        )
        val (p1, p2, p3) = doc.pageList()
        doc.pages.select(p2)
        // Deleting the selected p2 selects the next page, p3, and drops f2, which only p2 placed.
        // f1 stays because p1 still places it.
        assertTrue(doc.pages.delete(p2))
        assertEquals(listOf(p1, p3), doc.pageList())
        assertEquals(p3, doc.pages.state.value.page)
        assertEquals(listOf("f1", "f3"), doc.fields().map { it.id })
        assertEquals(Target.PageDelete to p2, changes.single().let { it.target to it.page })

        assertTrue(doc.pages.delete(p3))
        // delete returns false when only one page remains.
        assertFalse("the last page is never deleted", doc.pages.delete(p1))
        assertEquals(listOf(p1), doc.pageList())
        // f3 went away with p3, so only f1 is written.
        assertEquals(listOf("f1"), doc.toJson()["fields"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content })
    }

    @Test
    fun disabledFieldsAndTablesRefuseUserEditsButTakeTheHostsOwn() {
        val doc = open(
            """{"id": "t", "type": "text", "disabled": true, "value": "a"},
               {"id": "tb", "type": "table", "disabled": true, "columns": [{"id": "c1", "type": "text"}],
                "value": [{"id": "r1", "cells": {"c1": "x"}}]}""",
            listOf("t", "tb"),
        )
        val text = doc.field("t") as TextEditor
        val table = doc.field("tb") as TableEditor
        // User-origin edits to a disabled field or table are dropped: append returns null, delete
        // returns false, and no change event is raised.
        text.setValue("b", Origin.User)
        (table.rows.find("r1")!!.find("c1") as TextEditor).setValue("y", Origin.User)
        assertNull(table.rows.append(Origin.User))
        assertFalse(table.rows.delete(listOf("r1"), Origin.User))
        assertEquals("a", text.value)
        assertEquals("x", table.rows.find("r1")!!.row.cells["c1"]!!.jsonPrimitive.content)
        assertEquals(1, (table.json() as JsonArray).size)
        assertTrue(changes.isEmpty())

        // An Sdk-origin edit to the same disabled field goes through and raises one FieldUpdate.
        text.setValue("c", Origin.Sdk)
        assertEquals("c", text.value)
        assertEquals(Target.FieldUpdate, changes.single().target)
    }

    @Test
    fun schemaProblemsReachOnErrorWithTheirPathAndTheRestOpens() {
        // Holds six problems: a string where a boolean belongs, a repeated id, a missing type, a
        // dropdown value with no matching option, an unknown time zone, and a position naming a
        // field that does not exist.
        val fields = """{"id": "f1", "type": "text", "required": "yes", "value": "ok"}, {"id": "f1", "type": "number"},
            {"id": "f3"}, {"id": "f4", "type": "dropdown", "options": [{"id": "o1", "value": "A"}], "value": "o9"},
            {"id": "f5", "type": "date", "timeZone": "Mars/Olympus"}"""
        val doc = open(fields, listOf("f1", "ghost", "f4"))
        assertEquals(
            listOf("document.fields[0].required", "document.fields[1].id", "document.fields[2].type",
                "document.fields[3].value", "document.fields[4].timeZone", "document.pages[0].fieldPositions[1].field"),
            errors.map { (it as SchemaError).path },
        )
        val page = doc.pageList().single()
        // The broken position is skipped, the first f1 keeps its value, and f4's unmatched option
        // becomes null.
        assertEquals(listOf("ok", null), doc.values(page))

        errors.clear()
        // Without validation nothing is reported, yet the page opens with the same values.
        val unchecked = open(fields, listOf("f1", "ghost", "f4"), validate = false)
        assertTrue(errors.isEmpty())
        assertEquals(listOf("ok", null), unchecked.values(unchecked.pageList().single()))
    }
}
