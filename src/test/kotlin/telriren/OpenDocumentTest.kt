/*
 * Opens one document through the String, ByteArray and parsed Document overloads of
 * rememberDocumentEditor, and also opens two malformed inputs whose failures go to onError. Each
 * call still returns an editor: the good ones land on page p1 with the field's stored value, and
 * the bad ones have no pages. It then edits the field through the first editor, which alone has
 * onChange. The test checks that one FieldUpdate event names the field, page, position and new
 * value, and that toJson writes the new value back.
 */
package telriren

import androidx.compose.ui.test.junit4.createComposeRule
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.editors.document.DocumentEditor
import telriren.editors.text.TextEditor
import telriren.events.ChangeEvent
import telriren.events.Target

/** A host opens a document with rememberDocumentEditor. */
class OpenDocumentTest {
    @get:Rule
    val rule = createComposeRule()

    private val json = """{"id": "d1", "fields": [{"id": "f1", "type": "text", "title": "Name", "value": "Ann"}],
        "pages": [{"id": "p1", "name": "One", "fieldPositions": [{"id": "fp1", "field": "f1"}]}]}"""

    @Test
    fun textBytesAndDocumentOpenBadDocumentsReachOnErrorAndEditsReachOnChange() {
        val errors = mutableListOf<Throwable>()
        val changes = mutableListOf<ChangeEvent>()
        val onChange: (DocumentEditor, ChangeEvent) -> Unit = { _, e -> changes += e }
        lateinit var opened: List<DocumentEditor>
        lateinit var bad: List<DocumentEditor>
        rule.setContent {
            opened = listOf(
                rememberDocumentEditor(json, onChange = onChange),
                rememberDocumentEditor(json.encodeToByteArray()),
                rememberDocumentEditor(Document.parse(json)),
            )
            bad = listOf(
                rememberDocumentEditor("""{"id": "d1", "pages": [""", onError = { errors += it }),
                rememberDocumentEditor("[1, 2]".encodeToByteArray(), onError = { errors += it }),
            )
        }
        rule.waitForIdle()

        opened.forEach { editor ->
            val page = editor.pages.state.value.page
            assertEquals("p1", page?.id)
            assertEquals("Ann", (editor.fields(page!!).single() as TextEditor).value)
        }
        assertEquals(2, errors.size)
        // A failed open still yields a usable editor whose page list is empty.
        bad.forEach { assertTrue(it.pages.state.value.pages.isEmpty()) }

        val editor = opened[0]
        (editor.field("f1") as TextEditor).setValue("Bob")
        // single() also proves that opening the documents raised no change events, since this list
        // filled only after the edit.
        val event = changes.single()
        assertEquals(Target.FieldUpdate, event.target)
        assertEquals(listOf("f1", "p1", "fp1", "Bob"), listOf(event.fieldId, event.pageId, event.fieldPositionId, event.value))
        val written = editor.toJson()["fields"]!!.jsonArray.single().jsonObject["value"]!!.jsonPrimitive.content
        assertEquals("Bob", written)
    }
}
