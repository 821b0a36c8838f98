/*
 * UI tests of how Form reads, shows and writes date and number fields. One helper builds a
 * one-page document editor from field and position JSON and composes it. Another reads the text
 * shown by a tagged node.
 */
package telriren

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.editors.date.DateEditor
import telriren.editors.document.editorOf
import telriren.editors.number.NumberEditor

/** Date and number rules as Form shows and takes them. */
class FieldInputRulesTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Fields and positions are spliced into a single page, so each position must refer to a field
     * given in the same call.
     */
    private fun form(fields: String, positions: String) = editorOf(
        """{"id": "d1", "fields": [$fields], "pages": [{"id": "p1", "fieldPositions": [$positions]}]}"""
    ).also { editor -> rule.setContent { Form(editor) } }

    /**
     * Reads EditableText, so the tag must sit on a text field node. fetchSemanticsNode fails
     * unless exactly one node has the tag.
     */
    private fun shown(tag: String) =
        rule.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    @Test
    fun dateIsReadAsEpochMillisAndShownInTheFieldsZoneAndFormat() {
        // 2024-03-10T23:30Z: 08:30 the next day in Tokyo, 19:30 in New York (summer time began that day).
        val editor = form(
            """{"id": "tokyo", "type": "date", "timeZone": "Asia/Tokyo", "value": "2024-03-10T23:30:00Z"},
               {"id": "ny", "type": "date", "timeZone": "America/New_York", "value": 1710113400000}""",
            """{"id": "fp1", "field": "tokyo", "format": "yyyy-MM-dd HH:mm"},
               {"id": "fp2", "field": "ny", "format": "MM/dd/yyyy hh:mm a"}""",
        )
        // The ISO string loads as the same epoch millis that the other field was given as a raw
        // number, so both fields hold one instant.
        assertEquals(1710113400000L, (editor.field("tokyo") as DateEditor).value)
        assertEquals("2024-03-11 08:30", shown("comp-output-tokyo"))
        assertEquals("03/10/2024 07:30 PM", shown("comp-output-ny"))
        val written = editor.toJson()["fields"]!!.jsonArray[0].jsonObject["value"]!!.jsonPrimitive
        // The value is written back as a JSON number, not the ISO string that was read in.
        assertEquals("1710113400000", written.content)
        assertEquals(false, written.isString)
    }

    @Test
    fun typedNumberDropsGroupingCommasRefusesOtherTextAndIsKeptAsANumber() {
        val editor = form("""{"id": "n", "type": "number"}""", """{"id": "fp1", "field": "n"}""")
        val number = editor.field("n") as NumberEditor
        val input = rule.onNodeWithTag("comp-input-n")

        // The grouping comma is dropped: 1,234.5 parses as 1234.5.
        input.performTextReplacement("1,234.5")
        rule.waitForIdle()
        assertEquals(1234.5, number.value)
        // Neither trailing letters nor a second decimal point changes the stored value, which
        // stays 1234.5.
        input.performTextReplacement("1,234.5x")
        input.performTextReplacement("1.2.3")
        rule.waitForIdle()
        assertEquals(1234.5, number.value)
        // The input shows the stored value again, without the grouping comma.
        assertEquals("1234.5", shown("comp-input-n"))
        val written = editor.toJson()["fields"]!!.jsonArray[0].jsonObject["value"]!!.jsonPrimitive
        // The number is written as a JSON number rather than a string.
        assertEquals(false, written.isString)
    }
}
