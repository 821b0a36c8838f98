/*
 * Drives table fields through Form as a user would: the capped preview, the full table, cell
 * edits, adding, moving and deleting rows, multi-row and single-row forms, image deletion, scroll
 * position kept across recomposition, and the filter and sort dialog. Each test builds a document
 * with formDoc and shows it with showForm. It then fetches the TableEditor by field id, so UI
 * actions can be checked against the model. Host collects what Form reports through onFieldChange,
 * and rowEvents and the CellEvent filters read that list back in order.
 */
package telriren

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.ComponentEvent.CellEvent
import telriren.ComponentEvent.RowEvent
import telriren.editors.table.TableEditor

/**
 * The four columns are a required text, a number, a date with a lower-case pattern, and a sketch
 * column that Form hides unless showUnsupportedColumns is on. Row r2 has no date, and neither row
 * fills c4.
 */
private const val partsTable = """{"id": "tbl", "type": "table", "title": "Parts",
    "columns": [{"id": "c1", "type": "text", "title": "Name", "required": true}, {"id": "c2", "type": "number", "title": "Qty"},
        {"id": "c3", "type": "date", "title": "Due", "format": "yyyy-MM-dd"}, {"id": "c4", "type": "sketch", "title": "Odd"}],
    "value": [{"id": "r1", "cells": {"c1": "Bolt", "c2": 2, "c3": 1798113600000}}, {"id": "r2", "cells": {"c1": "Nut", "c2": 5}}]}"""

/** Picks [option] in the drop-down (a filter's column or value, the sort column) that shows [shown]. */
private fun ComposeContentTestRule.pick(shown: String, option: String) {
    // The first click matches the anchor outside any popup and opens the drop-down. The second
    // click matches only inside the popup, so the same text elsewhere on screen is never hit.
    onNode(hasText(shown) and hasAnyAncestor(isPopup()).not()).performClick()
    onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    waitForIdle()
}

/** A table field as a host shows it with Form. */
class TableFormTest {
    @get:Rule
    val rule = createComposeRule()
    private val host = Host()
    /**
     * The content lambda in open reads this state, so setting it recomposes Form with the
     * unsupported column shown.
     */
    private var unsupported by mutableStateOf(false)

    private fun open(): TableEditor {
        val doc = rule.showForm(formDoc(partsTable, listOf("tbl"))) {
            // tablePreviewRows = 3 caps the preview at three rows. Once the table holds four rows,
            // the preview shows a count of the remaining rows instead.
            Form(it, tablePreviewRows = 3, showUnsupportedColumns = unsupported, onFieldChange = host.onChange)
        }
        return doc.field("tbl") as TableEditor
    }

    /**
     * Row ids in the order the table currently displays them, which follows any applied filter and
     * sort.
     */
    private fun TableEditor.ids() = rows.state.value.displaying().map { it.row.id }
    private fun TableEditor.cell(row: String, column: String) = rows.find(row)!!.row.cells[column]
    private val rowEvents get() = host.changes.filterIsInstance<RowEvent>()
    /**
     * Matches untagged, empty-text nodes inside the preview body. The test expects three while the
     * preview holds two rows and none once the preview is full.
     */
    private val fillers = hasAnyAncestor(hasTestTag("comp-preview-body-tbl")) and hasText("") and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.TestTag)

    @Test
    fun previewFullTableRowsSelectionAndRowFormReachTheDocumentAndTheHost() {
        val table = open()
        rule.onNodeWithText("Nut").assertExists()
        // Two rows in a three-row preview leave three such empty nodes.
        rule.onAllNodes(fillers, useUnmergedTree = true).assertCountEquals(3)
        rule.onNodeWithTag("comp-preview-body-tbl").performClick()
        rule.onNodeWithTag("comp-full-tbl").assertExists()
        // A lower-case date format reads the same in the preview as in the full table.
        rule.onAllNodes(hasText("2026-12-24"), useUnmergedTree = true).assertCountEquals(2)

        // Replacing text in a full-table cell writes the model immediately. It also reports a
        // CellEvent naming the row, column, field and field position.
        rule.onNodeWithTag("cell-r2-c1").performTextReplacement("Nuts")
        assertEquals(JsonPrimitive("Nuts"), table.cell("r2", "c1"))
        val edit = host.changes.filterIsInstance<CellEvent<*>>().last()
        assertEquals(listOf(listOf("r2"), "c1", "tbl", "fp_tbl"), listOf(edit.rowIds, edit.columnId, edit.fieldId, edit.fieldPositionId))

        // Each add raises one RowEvent and appends a row after r1 and r2, at indexes 2, 3 and 4.
        repeat(3) { rule.onNodeWithTag("table-add").performClick() }
        val (a, b, c) = rowEvents.map { it.row!!.id }
        rule.onNodeWithTag("row-select-$c").performClick()
        // Moving c up one place swaps it with b, giving r1, r2, a, c, b, and the move event
        // carries index 3.
        rule.onNodeWithTag("table-move-up").performClick()
        assertEquals(listOf("r1", "r2", a, c, b), table.ids())
        // This click deselects c again, so a and b are deleted. The delete event has no index but
        // lists both ids.
        rule.onNodeWithTag("row-select-$c").performClick()
        rule.onNodeWithTag("row-select-$a").performClick()
        rule.onNodeWithTag("row-select-$b").performClick()
        rule.onNodeWithTag("table-delete").performClick()
        assertEquals(listOf("r1", "r2", c), table.ids())
        assertEquals(listOf("field.value.rowCreate" to 2, "field.value.rowCreate" to 3, "field.value.rowCreate" to 4,
            "field.value.rowMove" to 3, "field.value.rowDelete" to null), rowEvents.map { it.target to it.targetRowIndex })
        assertEquals(listOf(a, b), (rowEvents.last() as RowEvent.RowDelete).rowIds)

        // Every row selected: the row form edits them all at once.
        rule.onNodeWithTag("tbl-select-all").performClick()
        assertEquals(listOf("r1", "r2", c), table.selectedRowIds.value)
        rule.onNodeWithTag("table-edit").performClick()
        rule.onNodeWithText("Edit Parts 3 Rows").assertExists()
        // With all three rows selected, one replacement in the row form writes 7 to every row, and
        // the last CellEvent lists all three ids.
        rule.onNodeWithTag("row-form-cell-c2").performTextReplacement("7")
        assertEquals(listOf(7.0, 7.0, 7.0), table.ids().map { table.cell(it, "c2")!!.toString().toDouble() })
        assertEquals(listOf("r1", "r2", c), host.changes.filterIsInstance<CellEvent<*>>().last().rowIds)
        rule.onNodeWithTag("close").performClick()
        rule.onNodeWithTag("cell-r2-c2").assertTextEquals("7")
        // Toggles the selection off before the single-row form is opened on r2.
        rule.onNodeWithTag("tbl-select-all").performClick()

        rule.onNodeWithTag("row-edit-r2").performClick()
        rule.onNodeWithText("Edit Parts Row 2").assertExists()
        // previous and next walk the row form through table order: back to r1, then forward to r2
        // again.
        rule.onNodeWithTag("previous").performClick()
        rule.onNodeWithTag("row-form-r1").assertExists()
        rule.onNodeWithTag("next").performClick()
        // add in the row form inserts a row right after r2, at index 2, and moves the form to it
        // as Row 3.
        rule.onNodeWithTag("add").performClick()
        val d = rowEvents.last().row!!.id
        assertEquals("field.value.rowCreate" to 2, rowEvents.last().let { it.target to it.targetRowIndex })
        rule.onNodeWithText("Edit Parts Row 3").assertExists()
        // Text typed into the new row's form lands in its cell, and the new row sits between r2
        // and c.
        rule.onNodeWithTag("row-form-cell-c1").performTextInput("Cog")
        assertEquals(listOf("r1", "r2", d, c), table.ids())
        assertEquals(JsonPrimitive("Cog"), table.cell(d, "c1"))
        rule.onNodeWithTag("close").performClick()
        rule.onNodeWithTag("tbl-full-close").performClick()
        rule.onNodeWithTag("comp-full-tbl").assertDoesNotExist()
        // Four rows exceed the three-row preview, so a count of the extra row replaces the empty
        // filler nodes.
        rule.onNodeWithText("1 more").assertExists()
        rule.onAllNodes(fillers, useUnmergedTree = true).assertCountEquals(0)
        rule.onNodeWithText("Odd").assertDoesNotExist()
        // The sketch column stays off screen until this state flips and Form recomposes.
        unsupported = true
        rule.onNodeWithText("Odd").assertExists()
    }

    /**
     * Deletes one image from a two-image cell in the full table, then the other image through the
     * row form. Each time, onDelete receives a CellEvent that carries only the deleted attachment
     * and the row id r1.
     */
    @Test
    fun anImageDeletedFromACellOrTheRowFormReachesTheHostWithTheDeletedFile() {
        val deletes = mutableListOf<CellEvent<*>>()
        rule.showForm(formDoc("""{"id": "pics", "type": "table", "title": "Pics", "columns": [{"id": "c1", "type": "image", "title": "Photo"}],
            "value": [{"id": "r1", "cells": {"c1": [{"id": "a1", "url": "file:/a.png"}, {"id": "a2", "url": "file:/b.png"}]}}]}""",
            listOf("pics"))) { Form(it, onDelete = { e -> deletes += e as CellEvent<*> }) }
        rule.onNodeWithTag("comp-preview-body-pics").performClick()
        fun delete(cell: String, image: String) {
            // The cell's single clickable descendant opens its image dialog. The helper then
            // selects one image, deletes it and closes the dialog.
            rule.onNode(hasClickAction() and hasAnyAncestor(hasTestTag(cell))).performClick()
            rule.onNodeWithTag("comp-dialog-image-c1-$image").performClick()
            rule.onNodeWithTag("comp-dialog-delete-c1").performClick()
            rule.onNodeWithTag("comp-dialog-close-c1").performClick()
        }
        delete("cell-r1-c1", "a2")
        rule.onNodeWithTag("row-edit-r1").performClick()
        delete("row-form-cell-c1", "a1")
        assertEquals(listOf(listOf("a2"), listOf("a1")), deletes.map { e -> e.attachments?.map { it.id } })
        assertEquals(listOf(listOf("r1"), listOf("r1")), deletes.map { it.rowIds })
    }

    /**
     * Forty rows force the full table to scroll. Index 30 is row r31, so after Form leaves
     * composition and returns, reopening the table must show r31 and not r1.
     */
    @Test
    fun aScrolledTableReopensAtTheSameRowWhenTheFormIsShownAgain() {
        val rows = (1..40).joinToString { """{"id": "r$it", "cells": {"c1": "Part $it"}}""" }
        var shown by mutableStateOf(true)
        rule.showForm(formDoc("""{"id": "long", "type": "table", "title": "Long",
            "columns": [{"id": "c1", "type": "text", "title": "Name"}], "value": [$rows]}""", listOf("long"))) { if (shown) Form(it) }
        rule.onNodeWithTag("comp-preview-body-long").performClick()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and
            hasAnyAncestor(hasTestTag("comp-full-long"))).performScrollToIndex(30)
        rule.onNodeWithTag("long-full-close").performClick()
        // Removing Form from composition disposes it, and waitForIdle lets that happen before Form
        // is shown again.
        shown = false
        rule.waitForIdle()
        shown = true
        rule.onNodeWithTag("comp-preview-body-long").performClick()
        rule.onNodeWithTag("row-r31").assertExists()
        rule.onNodeWithTag("row-r1").assertDoesNotExist()
    }

    /**
     * Sets two filters and a sort in the inline table's dialog, checks that nothing changes before
     * Apply, then checks the filtered order, a row added from the row form, and Clear restoring
     * every row.
     */
    @Test
    fun filtersAndSortSetInTheFilterDialogOfAnInlineTableAreAppliedAndCleared() {
        val doc = rule.showForm(formDoc("""{"id": "tbl", "type": "table", "title": "Parts",
            "columns": [{"id": "c1", "type": "text", "title": "Name"}, {"id": "c2", "type": "number", "title": "Qty"},
                {"id": "c3", "type": "dropdown", "title": "Kind", "options": [{"id": "o1", "value": "Steel"}, {"id": "o2", "value": "Brass"}]}],
            "value": [{"id": "r1", "cells": {"c1": "Bolt", "c2": 2, "c3": "o1"}}, {"id": "r2", "cells": {"c1": "Nut", "c2": 5, "c3": "o2"}},
                {"id": "r3", "cells": {"c1": "Nail", "c2": 1, "c3": "o1"}}, {"id": "r4", "cells": {"c1": "Gear", "c2": 3, "c3": "o1"}}]}""",
            listOf("tbl"))) { Form(it, openInline = true, onFieldChange = host.onChange) }
        val table = doc.field("tbl") as TableEditor
        rule.onNodeWithTag("comp-preview-body-tbl").performClick()

        rule.onNodeWithTag("tbl-filter").performClick()
        rule.onNodeWithTag("tbl-filter-add").performClick()
        // The first filter, Kind equals Steel, matches r1, r3 and r4.
        rule.pick("-Select-", "Kind")
        rule.pick("-Select-", "Steel")
        rule.onNodeWithTag("tbl-filter-add").performClick()
        rule.pick("-Select-", "Name")
        // The text box of the second filter (component index 1) gets A as the Name to match.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("tbl-filter-component-1"))).performTextInput("A")
        rule.onNodeWithTag("tbl-sorter-add").performClick()
        rule.pick("-Select-", "Qty")
        rule.onNodeWithTag("tbl-sort-button").performClick()
        // Nothing applies before filter-apply is pressed, so all four rows still show in document
        // order.
        assertEquals(listOf("r1", "r2", "r3", "r4"), table.ids())
        rule.onNodeWithTag("filter-apply-tbl").performClick()
        // Waits up to five seconds for the filter dialog to close.
        rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag("filters-tbl")).fetchSemanticsNodes().isEmpty() }

        // Steel keeps r1, r3 and r4. Matching A drops Bolt, so the match ignores case. The sort
        // then puts Gear (Qty 3) before Nail (Qty 1).
        assertEquals(listOf("r4", "r3"), table.ids())
        rule.onNodeWithTag("row-r1").assertDoesNotExist()
        // Screen order must match model order, so row tops increase down the list.
        val tops = listOf("row-r4", "row-r3").map { rule.onNodeWithTag(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        // A row added after the open one opens in the row form, wherever the sort shows it.
        rule.onNodeWithTag("row-edit-r4").performClick()
        rule.onNodeWithTag("add").performClick()
        // single() holds because this add is the first row event in this test.
        val added = rowEvents.single().row!!.id
        rule.onNodeWithTag("row-form-$added").assertExists()
        rule.onNodeWithTag("close").performClick()

        rule.onNodeWithTag("tbl-filter").performClick()
        rule.onNodeWithTag("filter-clear-tbl").performClick()
        rule.onNodeWithTag("filters-tbl").assertDoesNotExist()
        // Clearing restores document order, with the added row stored after r4.
        assertEquals(listOf("r1", "r2", "r3", "r4", added), table.ids())
        rule.onNodeWithTag("row-r1").assertExists()
    }
}
