/*
 * Builds small table and collection editors from JSON field definitions and checks, through their
 * public calls, how rows are filtered, sorted, placed, selected and submitted. The table, kinds
 * and plain helpers parse one field whose seven columns cover each cell kind, including a hidden
 * required text column. shownWith and sortedBy reset the filters with disable, set up a list of
 * filters or one sorter, apply, and then read the displayed row ids. Results are read from
 * rows.state, selectedRowIds, the form in state and the targets a ChangeHook receives.
 */
package telriren.editors.table

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import telriren.editors.collection.collectionEditorOf
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ChangeHook
import telriren.editors.document.readField
import telriren.editors.utils.Submission
import telriren.events.Target
import telriren.utils.Option

/** The rules that tables and collections rest on: filters, sort, row positions, selection, submission. */
class TableRulesTest {
    /**
     * Counter behind newId: rows the editors create get ids n0, n1 and so on, which differ from
     * the fixed ids in the JSON.
     */
    private var next = 0
    private val newId: () -> String = { "n${next++}" }

    /**
     * An instant at half past the given hour on the given day of a fixed month, in the system
     * default zone, so day filters are checked against local days.
     */
    private fun millis(day: Int, hour: Int) = LocalDate.of(2024, 3, day).atTime(hour, 30).atZone(ZoneId.systemDefault()).toInstant()

    /**
     * By id the options run Zinc, Brass, Iron; by value they run Brass, Iron, Zinc, so a sort on
     * values orders r2, r3, r1 and not r1, r2, r3.
     */
    private val options = """[{"id": "o1", "value": "Zinc"}, {"id": "o2", "value": "Brass"}, {"id": "o3", "value": "Iron"}]"""

    /**
     * Column h is both required and hidden: its empty cell is not reported on submit, and it is
     * offered to neither filters nor sorting.
     */
    private fun table(rows: String, disabled: Boolean = false, hook: ChangeHook = ChangeHook.none) = tableEditorOf(readField(Json.parseToJsonElement("""
        {"id": "t1", "type": "table", "title": "Items", "disabled": $disabled,
         "columns": [{"id": "t", "type": "textarea", "title": "Text", "required": true}, {"id": "n", "type": "number", "title": "Qty"},
            {"id": "d", "type": "dropdown", "title": "Kind", "options": $options}, {"id": "m", "type": "multiSelect", "title": "Tags", "options": $options},
            {"id": "dt", "type": "date", "title": "Day"}, {"id": "bc", "type": "barcode", "title": "Code"},
            {"id": "h", "type": "text", "title": "Secret", "required": true, "hidden": true}],
         "value": [$rows]}""").jsonObject), hook, newId)

    /**
     * r1 and r2 hold the same quantity and the same local day in different forms (a number against
     * a formatted string, epoch millis against an instant string); r4 has no cells and shows where
     * empty cells land.
     */
    private fun kinds() = table("""
        {"id": "r1", "cells": {"t": "Red Apple", "n": 1234.5, "d": "o1", "m": ["o1", "o2"], "dt": ${millis(5, 0).toEpochMilli()}, "bc": "AB-100"}},
        {"id": "r2", "cells": {"t": "green pear", "n": "1,234.5", "d": "o2", "m": ["o2"], "dt": "${millis(5, 23)}", "bc": "ab-200"}},
        {"id": "r3", "cells": {"t": "apple pie", "n": 12, "d": "o3", "m": ["o3"], "dt": ${millis(6, 9).toEpochMilli()}, "bc": "XY-100"}},
        {"id": "r4", "cells": {}}""")

    /**
     * One row per space-separated id, with the id also as its text cell, so a text filter picks
     * rows by their ids.
     */
    private fun plain(ids: String) = table(ids.split(" ").joinToString { """{"id": "$it", "cells": {"t": "$it"}}""" })

    /**
     * Ids of the rows the current filters and sort display, in display order; all below gives
     * every row in stored order.
     */
    private fun TableEditor.shown() = rows.state.value.displaying().map { it.row.id }
    private fun TableEditor.all() = rows.state.value.rows.map { it.row.id }

    /** Shows the rows of [table] under these filters (column id to value), all set up afresh. */
    private fun shownWith(table: TableEditor, vararg filters: Pair<String, Any?>): List<String> {
        val f = table.filters
        // Disabling first drops what an earlier call set up, so each call starts with no filter.
        f.disable()
        filters.forEach { (column, value) ->
            f.addFilter()
            // The filter just added is the last in the list, so the column and then the value go
            // to it.
            f.select(f.state.value.filters.last(), table.schema.columns.first { it.id == column })
            f.state.value.filters.last().setFilter(value)
        }
        f.apply()
        return table.shown()
    }

    private fun sortedBy(table: TableEditor, column: String, order: SortingOption): List<String> {
        val f = table.filters
        f.disable()
        f.addSorter()
        // After addSorter the sorter is present in state, hence the non-null assertions.
        f.select(f.state.value.sorter!!, table.schema.columns.first { it.id == column })
        f.state.value.sorter!!.sort = order
        f.apply()
        return table.shown()
    }

    @Test
    fun eachFilterKindKeepsItsRowsAndFiltersCombine() {
        val table = kinds()
        val day = millis(5, 12).toEpochMilli()
        // Text matching ignores case and takes substrings: APPLE keeps Red Apple and apple pie.
        assertEquals(listOf("r1", "r3"), shownWith(table, "t" to "APPLE"))
        // Numbers compare by value, not text: 1,234.5 keeps r1's 1234.5 and r2's string, while 12
        // below keeps only r3 and not r1, whose digits begin with 12.
        assertEquals(listOf("r1", "r2"), shownWith(table, "n" to "1,234.5"))
        assertEquals(listOf("r3"), shownWith(table, "n" to "12"))
        assertEquals(listOf("r2"), shownWith(table, "d" to Option("o2", "Brass")))
        assertEquals(listOf("r1", "r2"), shownWith(table, "m" to Option("o2", "Brass")))
        // Half past noon on day 5 keeps r1 (00:30) and r2 (23:30) of that local day, but not r3 on
        // day 6.
        assertEquals(listOf("r1", "r2"), shownWith(table, "dt" to day))
        assertEquals(listOf("r1", "r3"), shownWith(table, "bc" to "100"))
        // Filters must all match: the text filter keeps r1 and r3, the code filter keeps r1 and
        // r3, and Iron keeps only r3.
        assertEquals(listOf("r3"), shownWith(table, "t" to "apple", "bc" to "100", "d" to Option("o3", "Iron")))
        assertTrue(table.filters.state.value.isActive)
        // A filter without a value, or with a value of another kind, keeps every row.
        assertEquals(listOf("r1", "r2", "r3", "r4"), shownWith(table, "t" to "  ", "d" to "o1", "dt" to "today"))
        assertFalse(table.filters.state.value.isActive)
        // Hidden columns take no filter; a column taken by a filter is not offered to another.
        shownWith(table, "t" to "x")
        // With t taken and h hidden, only the other five columns are offered.
        assertEquals(listOf("n", "d", "m", "dt", "bc"), table.filters.state.value.filterColumns.map { it.id })
        table.filters.disable()
        assertEquals(listOf("r1", "r2", "r3", "r4"), table.shown())
    }

    @Test
    fun sortOrdersByEachColumnKindWithEmptyCellsLast() {
        val table = kinds()
        // Text sorts without regard to case: apple pie, green pear, Red Apple, with r4 and its
        // empty cells last.
        assertEquals(listOf("r3", "r2", "r1", "r4"), sortedBy(table, "t", SortingOption.Ascending))
        // r1 and r2 hold equal quantities and keep their stored order after r3's 12.
        assertEquals(listOf("r3", "r1", "r2", "r4"), sortedBy(table, "n", SortingOption.Ascending))
        // Options sort by their values, not their ids.
        assertEquals(listOf("r2", "r3", "r1", "r4"), sortedBy(table, "d", SortingOption.Ascending))
        // A multi-select cell sorts by its options in stored order, so r1's leading Zinc puts it
        // after r3's Iron.
        assertEquals(listOf("r2", "r3", "r1", "r4"), sortedBy(table, "m", SortingOption.Ascending))
        // Empty cells stay last even when descending; r3 on day 6 leads.
        assertEquals(listOf("r3", "r2", "r1", "r4"), sortedBy(table, "dt", SortingOption.Descending))
        assertEquals(listOf("r1", "r2", "r3", "r4"), sortedBy(table, "bc", SortingOption.None))
        // Every visible column can sort; only h is missing.
        assertEquals(listOf("t", "n", "d", "m", "dt", "bc"), table.filters.state.value.sortColumns.map { it.id })
    }

    @Test
    fun rowsGoToTheirIndexesAndRowsAddedUnderAFilterStayShownUntilTheNextApply() {
        val targets = mutableListOf<Target>()
        val table = table("""{"id": "a", "cells": {"t": "x"}}, {"id": "b", "cells": {"t": "y"}}, {"id": "c", "cells": {"t": "x"}}""",
            hook = ChangeHook { _, target, _ -> targets += target })
        // A negative index puts the new row first.
        val first = table.rows.insert(-3)!!.row.id
        val last = table.rows.append()!!.row.id
        assertEquals(listOf(first, "a", "b", "c", last), table.all())
        // An unknown anchor gives null, and no row is added.
        assertNull(table.rows.appendAfter("nope"))
        // An index past the end moves the row last; a is then first, so the move to 0 below
        // changes nothing and returns false.
        assertTrue(table.rows.move(first, 99))
        assertFalse(table.rows.move("a", 0))
        // Unknown ids are skipped, and the call still succeeds because other rows were removed.
        assertTrue(table.rows.delete(listOf(last, first, "nope")))
        assertFalse(table.rows.delete(listOf("nope")))
        assertEquals(listOf("a", "b", "c"), (table.json() as JsonArray).map { it.jsonObject["id"]!!.jsonPrimitive.content })

        assertEquals(listOf("a", "c"), shownWith(table, "t" to "x"))
        // The new row has no text and fails the filter, yet it shows right after a until the next
        // apply.
        val added = table.rows.appendAfter("a")!!.row.id
        assertEquals(listOf("a", added, "c"), table.shown())
        // One place up or down among the displayed rows: past the hidden ones.
        assertTrue(table.rows.moveBy("c", -1))
        // Before the move the order was a, added, b, c; c lands just above added, so the hidden b
        // falls to the end.
        assertEquals(listOf("a", "c", added, "b"), table.all())
        assertFalse(table.rows.moveBy("a", -1))
        table.filters.apply()
        assertEquals(listOf("a", "c"), table.shown())
        // One target per successful change: the two-row delete sends one, and the calls that
        // failed send none.
        assertEquals(listOf(Target.FieldValueRowCreate, Target.FieldValueRowCreate, Target.FieldValueRowMove,
            Target.FieldValueRowDelete, Target.FieldValueRowCreate, Target.FieldValueRowMove), targets)

        val locked = table("""{"id": "a", "cells": {}}""", disabled = true)
        // A disabled table refuses user changes, while an Sdk origin below still adds a row,
        // making two.
        assertNull(locked.rows.append())
        assertFalse(locked.rows.delete(listOf("a")))
        assertEquals(2, locked.rows.append(Origin.Sdk)?.let { locked.all().size })
    }

    @Test
    fun selectionFollowsTheDisplayedRowsAndABulkEditNeedsTheFormRowSelected() {
        val table = plain("ax b cx dx")
        // The unknown id is ignored, and selecting b a second time adds no duplicate.
        table.select("zz")
        table.select("b")
        table.select("b")
        assertEquals(listOf("b"), table.selectedRowIds.value)
        shownWith(table, "t" to "a")
        // Select all takes only the displayed rows and replaces the earlier choice, so b is
        // dropped.
        table.selectAll()
        assertEquals(listOf("ax"), table.selectedRowIds.value)
        table.filters.disable()
        table.select("cx")
        table.select("dx")
        table.edit(table.rows.find("cx")!!)
        // Deleting the row of the open form takes it out of the selection and closes the form.
        table.rows.delete(listOf("cx"))
        assertEquals(listOf("ax", "dx"), table.selectedRowIds.value)
        assertNull(table.state.value.form)

        // The form row is not selected: only it changes.
        val b = table.rows.find("b")!!
        table.edit(b)
        (b.find("t") as AbstractCompStringEditor).setValue("bee", Origin.User)
        assertEquals(listOf("ax", "bee", "dx"), table.all().map { table.rows.find(it)!!.row.cells["t"]!!.jsonPrimitive.content })
        // Next and previous step over the displayed rows only.
        shownWith(table, "t" to "x")
        // With bee now hidden, next from ax goes to dx and moves the form there.
        assertEquals("dx", table.rows.find("ax")!!.next()?.row?.id)
        assertEquals("dx", table.state.value.form?.row?.id)
        // dx is the last displayed row.
        assertNull(table.rows.find("dx")!!.next())

        val collection = collectionEditorOf(readField(Json.parseToJsonElement("""{"id": "k", "type": "collection", "schemas": [
            {"id": "s1", "root": true, "columns": [], "children": ["s2"]}, {"id": "s2", "columns": []}],
            "value": [{"id": "p", "cells": {}, "children": {"s2": [{"id": "q", "cells": {}}]}}, {"id": "p2", "cells": {}}]}""").jsonObject),
            ChangeHook.none, newId)
        val p = collection.root().rows.find("p")!!
        val q = p.tables().single().rows.find("q")!!
        collection.select(p)
        collection.select(collection.root().rows.find("p2")!!)
        // Selecting q, from the nested table, leaves q alone selected and drops the root rows
        // chosen before.
        collection.select(q)
        assertEquals(listOf(q), collection.selected.value)
    }

    @Test
    fun submittingARowFormChecksOnlyTheOpenRowsRequiredVisibleCells() = runBlocking {
        val table = table("""{"id": "full", "cells": {"t": "ok"}}, {"id": "empty", "cells": {"n": 1}}""")
        // With no form open the whole table is checked: row empty lacks Text, while h, empty in
        // both rows but hidden, is not reported.
        assertEquals(Submission.Failed(listOf("Text is required")), table.submit())
        table.edit(table.rows.find("full")!!)
        // Only the open row counts, so full passes even though row empty still lacks Text.
        assertEquals(Submission.Submitted, table.submit())
        table.edit(table.rows.find("empty")!!)
        assertEquals(Submission.Failed(listOf("Text is required")), table.submit())

        val collection = collectionEditorOf(readField(Json.parseToJsonElement("""{"id": "k", "type": "collection", "schemas": [
            {"id": "s1", "root": true, "columns": [{"id": "a", "type": "text", "title": "Site", "required": true}], "children": ["s2"]},
            {"id": "s2", "columns": [{"id": "b", "type": "number", "title": "Score", "required": true}]}],
            "value": [{"id": "p", "cells": {}, "children": {"s2": [{"id": "q", "cells": {"b": 3}}, {"id": "q2", "cells": {}}]}}]}""").jsonObject),
            ChangeHook.none, newId)
        val nested = collection.root().rows.find("p")!!.tables().single()
        collection.edit(nested.rows.find("q")!!)
        // Root row p lacks its required Site, but only the open nested row q is checked.
        assertEquals(Submission.Submitted, collection.submit())
        collection.edit(nested.rows.find("q2")!!)
        assertEquals(Submission.Failed(listOf("Score is required")), collection.submit())
    }
}
