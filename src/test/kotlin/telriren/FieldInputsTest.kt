/*
 * Drives date, dropdown, multi-select and barcode fields through the Compose test rule the way a
 * host app would. Each test checks three things: the value held by the field's editor, the value
 * written back to JSON, and the events the host receives. FormHost turns field JSON snippets into
 * a one-page document and composes it. It records the editor's onChange events and Form's
 * onFieldChange events into lists that the assertions filter by field id. A test must call show
 * before using any other FormHost member, because editor is assigned only inside setContent.
 */
package telriren

import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.editors.components.AbstractComponentEditor
import telriren.editors.document.DocumentEditor
import telriren.events.ChangeEvent
import telriren.utils.Option

/**
 * A host of a one-page form: the document is opened with rememberDocumentEditor and shown with
 * Form; what reaches the host (onChange of the editor, onFieldChange of Form) is kept.
 */
internal class FormHost(private val rule: ComposeContentTestRule) {
    /**
     * Every ChangeEvent from the editor lands here in arrival order, across all fields; changesOf
     * filters it by field.
     */
    val changes = mutableListOf<ChangeEvent>()
    /**
     * Public, so a test that passes its own form lambda can still append onFieldChange events here
     * and count them with eventsOf.
     */
    val events = mutableListOf<ComponentEvent<*>>()
    /**
     * Assigned inside setContent, so reading it before show has composed throws
     * UninitializedPropertyAccessException.
     */
    lateinit var editor: DocumentEditor
    /**
     * One lambda instance, handed to rememberDocumentEditor on every composition of show's
     * content.
     */
    private val onChange: (DocumentEditor, ChangeEvent) -> Unit = { _, e -> changes += e }

    /** Shows [fields] on page p1, each at position "fp-<field id>" with [format]. */
    fun show(
        vararg fields: String,
        format: String? = null,
        form: @Composable (DocumentEditor) -> Unit = { Form(it, onFieldChange = { e -> events += e }) },
    ) {
        // Each snippet is parsed only to read its id; a snippet without "id" fails on !!. For
        // {"id": "d"} with format "yyyy/MM/dd" this yields {"id": "fp-d", "field": "d", "format":
        // "yyyy/MM/dd"}; with no format the key is left out.
        val positions = fields.map { Json.parseToJsonElement(it).jsonObject["id"]!!.jsonPrimitive.content }
            .joinToString { """{"id": "fp-$it", "field": "$it"${format?.let { f -> """, "format": "$f"""" } ?: ""}}""" }
        // The snippets are spliced unchanged into the fields array, so each must be valid JSON on
        // its own; every position goes on the single page p1.
        val json = """{"id": "doc", "fields": [${fields.joinToString()}], "pages": [{"id": "p1", "fieldPositions": [$positions]}]}"""
        rule.setContent {
            // Rethrowing from onError makes any load or editor error fail the test.
            editor = rememberDocumentEditor(json, onError = { throw it }, onChange = onChange)
            form(editor)
        }
        // Lets the first composition finish, so editor is set when show returns.
        rule.waitForIdle()
    }

    /**
     * The cast assumes the field's editor is an AbstractComponentEditor; the star projection makes
     * the value come back as Any?.
     */
    fun value(field: String): Any? = (editor.field(field) as AbstractComponentEditor<*>).value

    /** The values [field] took, as onChange told the host. */
    fun changesOf(field: String): List<Any?> = changes.filter { it.fieldId == field }.map { it.value }

    /** How many change events of [field] reached onFieldChange, each with the field's ids. */
    fun eventsOf(field: String): Int = events.filter { it.fieldId == field }.onEach {
        // Every event must carry document doc, page p1, the position fp-<field> that show built,
        // and target field.update; one mismatch fails the count.
        assertEquals(listOf("doc", "p1", "fp-$field", "field.update"), listOf(it.id, it.pageId, it.fieldPositionId, it.target))
    }.size

    /**
     * Reads the field's value key from the serialized document; throws NoSuchElementException if
     * no field has that id, and gives null if the field has no value key.
     */
    fun written(field: String) = editor.toJson()["fields"]!!.jsonArray.first { it.jsonObject["id"]!!.jsonPrimitive.content == field }.jsonObject["value"]

    /**
     * Reads EditableText semantics, so it works only on text-field-like nodes; fetchSemanticsNode
     * fails unless exactly one node has the tag.
     */
    fun shown(tag: String): String = rule.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
}

/** Date, dropdown, multi-select and barcode fields as a host uses them. */
class FieldInputsTest {
    /**
     * The annotation goes on the getter so JUnit finds the rule on the Kotlin property.
     */
    @get:Rule
    val rule = createComposeRule()
    /**
     * The host only holds the rule; each test sets the content through show.
     */
    private val host = FormHost(rule)

    /**
     * Three live options and one marked deleted; the tests expect the deleted one (tag option-Old)
     * never to be offered.
     */
    private val fruit = """[{"id": "a", "value": "Apple"}, {"id": "b", "value": "Banana"}, {"id": "c", "value": "Cherry"},
        {"id": "x", "value": "Old", "deleted": true}]"""

    /**
     * The picked day must be stored as epoch millis at midnight in the field's zone, shown with
     * the position's format, and cleared by delete, with exactly two changes.
     */
    @Test
    fun calendarSetsEpochMillisShownInThePositionsFormatAndTheFieldsZoneAndDeleteClears() {
        host.show("""{"id": "d", "type": "date", "title": "When", "timeZone": "Asia/Tokyo"}""", format = "yyyy/MM/dd")
        assertEquals("-Select date-", host.shown("comp-output-d"))

        rule.onNodeWithTag("comp-input-d").performClick()
        // The calendar opens at the current month; its 15th is picked whatever the month is.
        pickDay(15)
        rule.waitForIdle()

        // The editor holds a Long of epoch millis, not a date object.
        val millis = host.value("d") as Long
        val tokyo = Instant.ofEpochMilli(millis).atZone(ZoneId.of("Asia/Tokyo"))
        assertEquals(15, tokyo.dayOfMonth)
        // Midnight in Tokyo, not UTC, shows that the day is taken in the field's timeZone.
        assertEquals(LocalTime.MIDNIGHT, tokyo.toLocalTime())
        // The position's format "yyyy/MM/dd" is applied in Tokyo time, e.g. year Y and month M
        // show as Y/MM/15.
        assertEquals("%04d/%02d/15".format(tokyo.year, tokyo.monthValue), host.shown("comp-output-d"))
        // The written JSON value is the same Long as a number, so its text equals
        // millis.toString().
        assertEquals(millis.toString(), host.written("d").toString())

        rule.onNodeWithTag("delete-d").performClick()
        rule.waitForIdle()
        assertEquals(null, host.value("d"))
        assertEquals("-Select date-", host.shown("comp-output-d"))
        // One change for the pick and one null for the delete, in that order.
        assertEquals(listOf(millis, null), host.changesOf("d"))
        assertEquals(2, host.eventsOf("d"))
    }

    /** Picks [day] of the month the open calendar shows, and confirms. */
    private fun pickDay(day: Int) {
        // The day number must appear as a whole word in the node's Text, so "\b15\b" matches "15"
        // but not "115" or "150".
        val matcher = SemanticsMatcher("day $day") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("\\b$day\\b").containsMatchIn(it.text) }
        }
        // Requiring a click action skips plain text that happens to contain the number; onNode
        // fails if more than one node matches.
        rule.onNode(matcher and hasClickAction()).performClick()
        // Confirms the calendar dialog so the pick is applied.
        rule.onNodeWithText("OK").performClick()
    }

    @Test
    fun aClickOnASetDateChangesItsDayAndKeepsItsTimeThroughTheTimePicker() {
        // 2024-03-10T23:30Z is 03/11/2024 08:30 AM in Tokyo.
        host.show(
            """{"id": "d", "type": "date", "timeZone": "Asia/Tokyo", "value": "2024-03-10T23:30:00Z"}""",
            format = "MM/dd/yyyy hh:mm a",
        )
        // Clicking the output of a date that already has a value reopens the calendar.
        rule.onNodeWithTag("comp-output-d").performClick()
        pickDay(20)
        // pickDay already confirmed the day; this second OK confirms the time picker that follows,
        // which still holds the old time.
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
        // The day goes from the 11th to the 20th in Tokyo and 08:30 is kept. Tokyo 08:30 is 23:30
        // UTC on the day before, hence the 19th in UTC. Confirming the time adds no second change.
        assertEquals(listOf<Any?>(Instant.parse("2024-03-19T23:30:00Z").toEpochMilli()), host.changesOf("d"))
        assertEquals("03/20/2024 08:30 AM", host.shown("comp-output-d"))
    }

    @Test
    fun dropdownSelectsAndUnselectsAnOptionAndOffersNoDeletedOne() {
        host.show("""{"id": "dd", "type": "dropdown", "title": "Fruit", "options": $fruit}""")
        // Each opening of the list checks that the deleted option is not offered.
        val choose = { title: String ->
            rule.onNodeWithTag("select-dd").performClick()
            rule.onNodeWithTag("option-Old").assertDoesNotExist()
            rule.onNodeWithTag("option-$title").performClick()
            rule.waitForIdle()
        }

        choose("Banana")
        assertEquals("b", (host.value("dd") as Option).id)
        rule.onNodeWithText("Banana").assertExists()
        assertEquals("\"b\"", host.written("dd").toString())
        // Choosing the selected option again unselects it, so the value becomes null.
        choose("Banana")
        assertEquals(null, host.value("dd"))
        rule.onNodeWithText("Banana").assertDoesNotExist()
        // Changes carry Option objects, or null once unselected.
        assertEquals(listOf("b", null), host.changesOf("dd").map { (it as Option?)?.id })
        assertEquals(2, host.eventsOf("dd"))
    }

    @Test
    fun multiSelectTakesSeveralOptionsOrOneWhenSingleAndSearches() {
        host.show(
            """{"id": "m", "type": "multiSelect", "title": "Several", "options": $fruit}""",
            """{"id": "s", "type": "multiSelect", "title": "One", "multi": false, "options": $fruit}""",
        )
        // Both fields render options and a search box with the same tags, so lookups are scoped to
        // one field's input subtree; unscoped, onNode would find two nodes and fail.
        fun inField(field: String, tag: String) = rule.onNode(hasTestTag(tag) and hasAnyAncestor(hasTestTag("comp-input-$field")))
        fun ids(field: String) = (host.value(field) as List<*>).map { (it as Option).id }

        inField("m", "option-Old").assertDoesNotExist()
        // "an" keeps only Banana, since neither Apple nor Cherry contains it.
        inField("m", "search").performTextInput("an")
        inField("m", "option-Apple").assertDoesNotExist()
        inField("m", "option-Cherry").assertDoesNotExist()
        inField("m", "option-Banana").performClick()
        // Clearing the search brings every live option back.
        inField("m", "search").performTextReplacement("")
        inField("m", "option-Cherry").performClick()
        inField("m", "option-Apple").performClick()
        rule.waitForIdle()
        // Clicked in the order b, c, a, but the value lists the options in their declared order.
        assertEquals(listOf("a", "b", "c"), ids("m"))
        // Clicking a selected option removes it from the list.
        inField("m", "option-Banana").performClick()
        rule.waitForIdle()
        assertEquals(listOf("a", "c"), ids("m"))
        assertEquals("""["a","c"]""", host.written("m").toString())
        // Four clicks, four events: three selections and one removal.
        assertEquals(4, host.eventsOf("m"))

        // With multi false, the second pick replaces the first and the value is still a
        // one-element list.
        inField("s", "option-Apple").performClick()
        inField("s", "option-Cherry").performClick()
        rule.waitForIdle()
        assertEquals(listOf("c"), ids("s"))
        // One change per click reaches the host.
        assertEquals(listOf(listOf("a"), listOf("c")), host.changesOf("s").map { v -> (v as List<*>).map { (it as Option).id } })
        assertEquals(2, host.eventsOf("s"))
    }

    @Test
    fun barcodeIsTypedOrCapturedThroughTheHostsOnCapture() {
        // Each capture request the host receives.
        val asked = mutableListOf<ComponentEvent<*>>()
        // The first capture returns no code and the second returns SCAN-42; removeFirst would
        // throw on a third capture.
        val codes = mutableListOf(null, "SCAN-42")
        // The form lambda is replaced to pass onCapture, and onFieldChange still feeds host.events
        // so eventsOf counts its events.
        host.show("""{"id": "bc", "type": "barcode", "title": "Code"}""") { editor ->
            Form(editor, onCapture = { asked += it; codes.removeFirst() }, onFieldChange = { host.events += it })
        }

        // Typing sets the value directly, without capture.
        rule.onNodeWithTag("comp-input-bc").performTextInput("ABC-1")
        rule.waitForIdle()
        assertEquals("ABC-1", host.value("bc"))

        // A capture that brings no code leaves the value.
        rule.onNodeWithTag("comp-capture-bc").performClick()
        rule.waitForIdle()
        assertEquals("ABC-1", host.value("bc"))
        rule.onNodeWithTag("comp-capture-bc").performClick()
        rule.waitForIdle()
        // Both captures reach the host, each with the field, position and page ids.
        assertEquals(List(2) { listOf("bc", "fp-bc", "p1") }, asked.map { listOf(it.fieldId, it.fieldPositionId, it.pageId) })
        assertEquals("SCAN-42", host.value("bc"))
        assertEquals("SCAN-42", host.shown("comp-input-bc"))
        // The null capture adds no change: only the typed and the scanned value.
        assertEquals(listOf("ABC-1", "SCAN-42"), host.changesOf("bc"))
        assertEquals(2, host.eventsOf("bc"))
    }
}
