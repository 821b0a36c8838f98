/*
 * UI test of a nested collection field. It first composes the whole Form, then flips a state flag
 * to compose the collection component alone. It drives row expansion, adding nested rows, and the
 * row form with its parent paths and navigation. It also applies a filter on the nested schema.
 * Events collected through the Host's onChange are checked for row indexes, ids, schema and parent
 * path.
 */
package telriren

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cinematic.watchAsState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.ComponentEvent.CellEvent
import telriren.ComponentEvent.RowEvent
import telriren.collection.JoyCollectionComponent
import telriren.editors.collection.CollectionEditor

/** A collection, composed as ComponentsItemContent does once the licence allows it. */
class CollectionComponentTest {
    @get:Rule
    val rule = createComposeRule()
    private val host = Host()

    /**
     * Schema s1 is the root, with column c1 and child schema s2. Row a has one nested s2 row b and
     * row e has none, so the test can add the first nested row under e and a second one beside b.
     */
    private val sites = """{"id": "col", "type": "collection", "title": "Sites",
        "schemas": [{"id": "s1", "title": "Site", "root": true, "columns": [{"id": "c1", "type": "text", "title": "Name"}], "children": ["s2"]},
                    {"id": "s2", "title": "Checks", "columns": [{"id": "d1", "type": "text", "title": "Note"}]}],
        "value": [{"id": "a", "cells": {"c1": "north"}, "children": {"s2": [{"id": "b", "cells": {"d1": "ok"}}]}},
                  {"id": "e", "cells": {"c1": "south"}}]}"""

    @Test
    fun previewNestedRowsRowFormWithParentPathAndFiltersPerTableSchema() {
        // Starts false so the first composition is the plain Form. Setting it true swaps in
        // JoyCollectionComponent inside the same showForm content.
        var licensed by mutableStateOf(false)
        lateinit var editor: CollectionEditor
        rule.showForm(formDoc(sites, listOf("col"))) { doc ->
            val page = doc.pages.state.watchAsState().page!!
            editor = doc.fields(page).single() as CollectionEditor
            if (!licensed) Form(doc, onFieldChange = host.onChange)
            else JoyCollectionComponent(
                editor = editor, mode = Mode.fill, documentId = doc.id, documentIdentifier = doc.identifier,
                fileId = doc.fileId, fieldPositionId = "fp_col", preview = 3, modifier = Modifier, license = License.invalid,
                page = page, showRowNumbers = true, singleClickRowEdit = false, onFieldChange = host.onChange,
                showUnsupportedColumns = false, onSignal = {}, decoratorConfig = DecoratorConfig(visibleLimitInFields = 3),
            )
        }
        // Checked before the flag flips, while the plain Form is composed.
        rule.onNodeWithText("Sites").assertDoesNotExist()
        // Recomposition replaces the Form with the component, and the compose rule waits for that
        // before the next assertion.
        licensed = true

        rule.onNodeWithText("south").assertExists()
        rule.onNodeWithTag("comp-preview-body-col").performClick()
        rule.onNodeWithTag("col-expand-a").performClick()
        rule.onNodeWithTag("col-expand-e").performClick()
        rule.onNodeWithTag("col-row-b").assertExists()
        rule.onNodeWithTag("col-add-e-s2").performClick()
        // Adding under e, which has no s2 rows yet, gives target index 0. The new row's id is
        // generated, so it is taken from the event.
        val n = (host.changes.last() as RowEvent.RowCreate).also { assertEquals(0, it.targetRowIndex) }.row.id
        rule.onNodeWithTag("col-edit-$n").performClick()
        // The row form's heading joins the schema title and the 1-based row number.
        rule.onNodeWithText("Checks > Row 1").assertExists()
        rule.onNodeWithTag("row-form-cell-d1").performTextInput("dent")
        val edit = host.changes.last() as CellEvent<*>
        // parentPath 1.s2 means parent row index 1 (e, the second root row) and schema s2. rowIds
        // holds only the edited row.
        assertEquals(listOf(listOf(n), "s2", "1.s2", "col", "d1"), listOf(edit.rowIds, edit.schemaId, edit.parentPath, edit.fieldId, edit.columnId))
        rule.onNodeWithTag("close").performClick()

        rule.onNodeWithTag("col-edit-b").performClick()
        rule.onNodeWithTag("add").performClick()
        // Adding from b's form inserts after b, at index 1 of a's nested table.
        val m = (host.changes.last() as RowEvent.RowCreate).also { assertEquals(1, it.targetRowIndex) }.row.id
        rule.onNodeWithText("Checks > Row 2").assertExists()
        rule.onNodeWithTag("row-form-cell-d1").performTextReplacement("late")
        // Parent path 0.s2: the parent is a, the first root row.
        assertEquals("0.s2", (host.changes.last() as CellEvent<*>).parentPath)
        // previous moves the form from row 2 back to b, row 1 of the same table.
        rule.onNodeWithTag("previous").performClick()
        rule.onNodeWithTag("row-form-b").assertExists()
        rule.onNodeWithTag("close").performClick()

        // The filters of the nested tables' schema: only its columns, applied to every table of it.
        rule.onNodeWithTag("col-filter").performClick()
        rule.onNodeWithTag("col-table-selection-dropdown").performClick()
        // Restricting to popup descendants picks the menu entry rather than the same text
        // elsewhere on screen.
        rule.onNode(hasText("Checks") and hasAnyAncestor(isPopup())).performClick()
        rule.onNodeWithTag("col-filter-add").performClick()
        // not() targets the -Select- field itself rather than an entry with that text inside a
        // popup.
        rule.onNode(hasText("-Select-") and hasAnyAncestor(isPopup()).not()).performClick()
        // Name is a column of s1, so its absence shows the column list follows the chosen schema.
        rule.onNode(hasText("Name") and hasAnyAncestor(isPopup())).assertDoesNotExist()
        rule.onNode(hasText("Note") and hasAnyAncestor(isPopup())).performClick()
        // The value input is found as the text-editable node under the first filter component.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("col-filter-component-0"))).performTextInput("OK")
        rule.onNodeWithTag("filter-apply-col").performClick()
        // The filter panel closes asynchronously after apply, so the test polls for up to five
        // seconds.
        rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag("filters-col")).fetchSemanticsNodes().isEmpty() }

        // b's note "ok" matches "OK", so b stays, and root rows a and e stay because the filter is
        // on s2 only.
        listOf("a", "e", "b").forEach { rule.onNodeWithTag("col-row-$it").assertExists() }
        // n ("dent") and m ("late") do not contain "OK", so both nested rows are hidden.
        listOf(m, n).forEach { rule.onNodeWithTag("col-row-$it").assertDoesNotExist() }
        // The root table still displays both of its rows in order, untouched by the s2 filter.
        assertEquals(listOf("a", "e"), editor.root().rows.state.value.displaying().map { it.row.id })
    }
}
