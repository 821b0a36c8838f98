/*
 * Checks how Form lays out, gates and reports fields. It covers position order, required marks,
 * tips, hidden and unsupported fields, and disabled and readonly refusal. It also covers text,
 * number and block input, and decorator chips and menus. formDoc builds the document JSON,
 * showForm composes it and returns the editor, and Host stores the change, focus and blur events
 * Form reports. fieldIds reduces an event list to the field ids of its FieldEvent entries, so page
 * events drop out of the comparisons.
 */
package telriren

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import telriren.ComponentEvent.FieldEvent
import telriren.editors.document.DocumentEditor
import telriren.editors.number.NumberEditor
import telriren.editors.text.TextEditor
import telriren.editors.text_area.TextAreaEditor

/** A document "d1" of these fields; each page lists its field ids in order, at positions "fp_<id>". */
internal fun formDoc(fields: String, vararg pages: List<String>): String =
    """{"id": "d1", "identifier": "doc_one", "fileId": "file1", "fields": [$fields], "pages": [${
        pages.mapIndexed { i, ids ->
            """{"id": "p${i + 1}", "name": "Page ${i + 1}", "fieldPositions": [${
                ids.joinToString { """{"id": "fp_$it", "field": "$it"}""" }}]}"""
        }.joinToString()}]}"""

/** What a host hears from Form. */
internal class Host {
    /**
     * Change events in arrival order; the lambdas below are passed straight to Form.
     */
    val changes = mutableListOf<ComponentEvent<*>>()
    val focuses = mutableListOf<ComponentEvent<*>>()
    val blurs = mutableListOf<ComponentEvent<*>>()
    val onChange: (ComponentEvent<*>) -> Unit = { changes += it }
    val onFocus: (ComponentEvent<*>) -> Unit = { focuses += it }
    val onBlur: (ComponentEvent<*>) -> Unit = { blurs += it }
}

/**
 * Events that are not FieldEvent, such as page events, are left out.
 */
internal val List<ComponentEvent<*>>.fieldIds get() = filterIsInstance<FieldEvent<*>>().map { it.fieldId }

/** Opens the document as a host does and shows it through [form]. */
internal fun ComposeContentTestRule.showForm(json: String, form: @Composable (DocumentEditor) -> Unit): DocumentEditor {
    // Assigned inside setContent; waitForIdle makes sure the first composition has run before it
    // is returned.
    lateinit var editor: DocumentEditor
    setContent { editor = rememberDocumentEditor(json).also { form(it) } }
    waitForIdle()
    return editor
}

/** Types as a user would; an input that refuses typing altogether is fine too. */
private fun SemanticsNodeInteraction.tryTyping(text: String) {
    // runCatching swallows the failure performTextInput raises on a node that takes no text input,
    // so a refusing field passes whether it ignores typing or rejects it.
    runCatching { performTextInput(text) }
}

/** The fields of a page as a host shows them with Form. */
class FormFieldsTest {
    @get:Rule
    val rule = createComposeRule()

    private val host = Host()

    @Test
    fun pageShowsFieldsInPositionOrderWithLabelMarkTipAndDecoratorsAndRefusesEditsWhereItMust() {
        // Compose state, so switching to readonly below recomposes Form.
        var mode by mutableStateOf(Mode.fill)
        var unsupported by mutableStateOf(false)
        // The page lists the fields as b, h, u, a, d, an order unlike their declaration order.
        val editor = rule.showForm(formDoc(
            """{"id": "a", "type": "number", "title": "Alpha"},
               {"id": "d", "type": "text", "title": "Locked", "disabled": true, "value": "keep"},
               {"id": "u", "type": "rating", "title": "Stars"},
               {"id": "h", "type": "text", "title": "Hidden one", "hidden": true},
               {"id": "b", "type": "text", "title": "Beta", "required": true, "decorators": [{"label": "Flag"}],
                "tip": {"title": "Help", "description": "Say beta", "visible": true}}""",
            listOf("b", "h", "u", "a", "d"),
        )) {
            Form(it, mode = mode, showUnsupportedFields = unsupported,
                onFieldChange = host.onChange, onFocus = host.onFocus, onBlur = host.onBlur)
        }

        // A required field's label gets " *", so Beta shows as "Beta *".
        val tops = listOf("Beta *", "Alpha", "Locked").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // The labels sit top to bottom in page position order b, a, d; the hidden h and the
        // unsupported u are skipped.
        assertEquals(tops.sorted(), tops)
        // Alpha is not required, so it has no mark.
        rule.onNodeWithText("Alpha *").assertDoesNotExist()
        rule.onNodeWithText("Flag").assertIsDisplayed()
        rule.onNodeWithText("Hidden one").assertDoesNotExist()
        // Unsupported types are left out until showUnsupportedFields is true.
        rule.onAllNodesWithText("Unsupported", substring = true).assertCountEquals(0)
        unsupported = true
        rule.onNodeWithText("Unsupported `rating` type").assertIsDisplayed()

        // The disabled field refuses typing while the form is in fill mode.
        rule.onNodeWithTag("comp-input-d").tryTyping("x")
        mode = Mode.readonly
        // In readonly mode even the enabled field refuses typing.
        rule.onNodeWithTag("comp-input-b").tryTyping("x")
        rule.waitForIdle()
        assertEquals("keep", (editor.field("d") as TextEditor).value)
        assertNull((editor.field("b") as TextEditor).value)
        // Neither refused field produced a change or a focus event.
        assertEquals(emptyList<String>(), host.changes.fieldIds + host.focuses.fieldIds)

        rule.onNodeWithTag("comp-tip-b").performClick()
        rule.onNodeWithText("Say beta").assertIsDisplayed()
    }

    @Test
    fun typingInTextAndTextAreaSetsTheValueAndTheHostHearsChangeFocusAndBlurWithItsIds() {
        val editor = rule.showForm(formDoc(
            """{"id": "t", "type": "text", "title": "Name"}, {"id": "ta", "type": "textarea", "title": "Notes"}""",
            listOf("t", "ta"),
        )) { Form(it, onFieldChange = host.onChange, onFocus = host.onFocus, onBlur = host.onBlur) }
        val text = rule.onNodeWithTag("comp-input-t")

        text.performTextInput("Hi")
        // Each input is its own change, so t gets two.
        text.performTextInput("!")
        rule.onNodeWithTag("comp-input-ta").performTextInput("Line")
        // Clicking t again moves focus back from ta.
        text.performClick()
        rule.waitForIdle()

        assertEquals("Hi!", (editor.field("t") as TextEditor).value)
        assertEquals("Line", (editor.field("ta") as TextAreaEditor).value)
        assertEquals(listOf("t", "t", "ta"), host.changes.fieldIds)
        // Every move of focus blurs the field left, so two blurs follow three focuses.
        assertEquals(listOf("t", "ta", "t"), host.focuses.fieldIds)
        assertEquals(listOf("t", "ta"), host.blurs.fieldIds)
        (host.changes + host.focuses + host.blurs).filterIsInstance<FieldEvent<*>>().forEach {
            // Each event carries the document id, its identifier, the fileId, page p1 and position
            // fp_<field id>.
            assertEquals(listOf("d1", "doc_one", "file1", "p1", "fp_${it.fieldId}"),
                listOf(it.id, it.identifier, it.fileId, it.pageId, it.fieldPositionId))
        }
    }

    @Test
    fun numberTakesOnlyNumbersDropsGroupingCommasAndKeepsADouble() {
        val editor = rule.showForm(formDoc("""{"id": "n", "type": "number", "title": "Count"}""", listOf("n"))) {
            Form(it, onFieldChange = host.onChange)
        }
        val number = editor.field("n") as NumberEditor
        val input = rule.onNodeWithTag("comp-input-n")

        // A lone minus is not yet a number: the value stays null and no change is sent.
        input.performTextInput("-")
        rule.waitForIdle()
        assertNull(number.value)
        assertEquals(emptyList<String>(), host.changes.fieldIds)
        // The grouping comma is dropped, the letter is refused and ".5" completes the text to
        // "-12.5".
        input.performTextInput("1,2")
        input.performTextInput("x")
        input.performTextInput(".5")
        rule.waitForIdle()
        assertEquals(-12.5, number.value)
        input.assert(hasText("-12.5"))
        input.performTextClearance()
        rule.waitForIdle()
        assertNull(number.value)
        // Five edits give three changes; the lone minus gives none, as checked above.
        assertEquals(listOf("n", "n", "n"), host.changes.fieldIds)
    }

    @Test
    fun blockShowsItsTextAndTakesNoInput() {
        val editor = rule.showForm(formDoc("""{"id": "blk", "type": "block", "title": "Notice", "value": "Read me"}""", listOf("blk"))) {
            Form(it, onFieldChange = host.onChange, onFocus = host.onFocus, onBlur = host.onBlur)
        }
        // The block's output exposes neither focus nor a click action; the click below is sent
        // anyway, and nothing may react to it.
        rule.onNodeWithTag("comp-output-blk")
            .assertTextEquals("Read me")
            .assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.Focused))
            .assert(SemanticsMatcher.keyNotDefined(SemanticsActions.OnClick))
            .performClick()
        // No node on screen accepts text input.
        rule.onAllNodes(hasSetTextAction()).assertCountEquals(0)
        rule.waitForIdle()
        // The block's text stays in its state data after the click.
        assertEquals("Read me", editor.field("blk")!!.state.value.data)
        assertEquals(emptyList<String>(), host.changes.fieldIds + host.focuses.fieldIds + host.blurs.fieldIds)
    }

    @Test
    fun decoratorsShowAsChipsOrAsOneMenuPastTheLimitAndAClickReachesTheHost() {
        // With a limit of 2, t's two decorators show as chips, and blk's three collapse into one
        // menu.
        rule.showForm(formDoc(
            """{"id": "t", "type": "text", "title": "Name",
                "decorators": [{"icon": "camera", "label": "Photo"}, {"label": "Note", "color": "#e53935"}]},
               {"id": "blk", "type": "block", "value": "Info", "decorators": [{"label": "A"}, {"label": "B"}, {"label": "C"}]}""",
            listOf("t", "blk"),
        )) { Form(it, decoratorConfig = DecoratorConfig(visibleLimitInFields = 2), onFocus = host.onFocus) }

        rule.onNodeWithText("Note").assertIsDisplayed()
        rule.onNodeWithTag("decorator-menu-t").assertDoesNotExist()
        rule.onNodeWithText("Photo").performClick()
        // B is hidden until blk's menu opens.
        rule.onNodeWithText("B").assertDoesNotExist()
        rule.onNodeWithTag("decorator-menu-blk").performClick()
        rule.onNodeWithText("B").performClick()
        // The menu closes after a choice.
        rule.onNodeWithText("B").assertDoesNotExist()

        // Decorator clicks reach the host through onFocus as FieldEvents, with view "decorator"
        // and the label as viewId.
        val clicks = host.focuses.filterIsInstance<FieldEvent<*>>().map { listOf(it.fieldId, it.view, it.viewId) }
        assertEquals(listOf(listOf("t", "decorator", "Photo"), listOf("blk", "decorator", "B")), clicks)
    }
}
