/*
 * Exercises Form's page selector. It switches pages, duplicates a page with or without its values,
 * deletes a page only after confirmation, and hides duplicate and delete in readonly mode. Page
 * order is read from the editor's pages state, and page events from Host are reduced to "target
 * pageId" strings. Duplicate and delete buttons carry a 1-based position: with pages p1, p2,
 * duplicate-button-1 copies p1 into the slot right after it.
 */
package telriren

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import telriren.ComponentEvent.PageEvent
import telriren.editors.text.TextEditor

/** The page selector of Form. */
class FormPagesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun selectorSwitchesDuplicatesWithOrWithoutValuesAndDeletesAfterConfirmationWhereEnabled() {
        val host = Host()
        var mode by mutableStateOf(Mode.fill)
        val editor = rule.showForm(formDoc(
            """{"id": "f1", "type": "text", "title": "Name", "value": "Ann"}, {"id": "f2", "type": "text", "title": "City"}""",
            listOf("f1"), listOf("f2"),
        )) {
            Form(it, mode = mode, isPageDuplicateEnabled = true, allowDeletingPages = true,
                onFieldChange = host.onChange, onFocus = host.onFocus, onBlur = host.onBlur)
        }
        // Page ids in their current order, read from the editor's state.
        fun pageIds() = editor.pages.state.value.pages.map { it.id }
        // Formats each page event as "target pageId", e.g. "page.focus p2".
        fun events(list: List<ComponentEvent<*>>) = list.filterIsInstance<PageEvent>().map { "${it.target} ${it.pageId}" }
        val selector = rule.onNodeWithTag("JoyPageSelectorDialog")

        selector.performClick()
        rule.onNodeWithTag("page-item-p2").performClick()
        rule.onNodeWithText("City").assertIsDisplayed()
        rule.onNodeWithText("Name").assertDoesNotExist()
        // The first page gets focus on show; switching blurs it and focuses p2.
        assertEquals(listOf("page.focus p1", "page.focus p2"), events(host.focuses))
        assertEquals(listOf("page.blur p1"), events(host.blurs))

        selector.performClick()
        rule.onNodeWithTag("duplicate-button-1").performClick()
        rule.onNodeWithText("Copy with values").performClick()
        // The new page comes from the PageCreate event, since its id is generated.
        val withValues = (host.changes.last() as PageEvent.PageCreate).page
        assertEquals(listOf("p1", withValues.id, "p2"), pageIds())
        rule.onNodeWithTag("page-item-${withValues.id}").performClick()
        // The copy of p1 carries its value Ann.
        rule.onNodeWithText("Ann").assertIsDisplayed()

        selector.performClick()
        // Position 2 is now the first copy, so its copy goes right after it.
        rule.onNodeWithTag("duplicate-button-2").performClick()
        rule.onNodeWithText("Copy without values").performClick()
        val withoutValues = (host.changes.last() as PageEvent.PageCreate).page
        assertEquals(listOf("p1", withValues.id, withoutValues.id, "p2"), pageIds())
        // The copy without values has its one text field empty.
        assertNull((editor.fields(withoutValues).single() as TextEditor).value)

        // Position 3 is the copy without values.
        rule.onNodeWithTag("delete-button-3").performClick()
        rule.onNodeWithText("Do you want to delete this page? This cannot be undone.").assertIsDisplayed()
        // The confirmation alone has not removed anything.
        assertEquals(4, pageIds().size)
        rule.onNodeWithText("Delete").performClick()
        assertEquals(listOf("p1", withValues.id, "p2"), pageIds())
        // The delete event carries the removed page.
        assertEquals(PageEvent.PageDelete(withoutValues), host.changes.last())
        rule.onNodeWithTag("page-item-${withoutValues.id}").assertDoesNotExist()

        mode = Mode.readonly
        // In readonly mode the selector still lists pages but offers neither duplicate nor delete.
        rule.onNodeWithTag("page-item-p1").assertIsDisplayed()
        rule.onNodeWithTag("duplicate-button-1").assertDoesNotExist()
        rule.onNodeWithTag("delete-button-1").assertDoesNotExist()
    }
}
