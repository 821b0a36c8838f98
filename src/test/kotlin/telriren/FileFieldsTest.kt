/*
 * Exercises signature and image fields as a host would. One test draws a signature, saves it
 * against the maxAllowedSizeMB passed to Form, checks the PNG data URL, clears it and hides the
 * legal text. The other uploads images through the host's onUpload, views, selects and deletes
 * them, and swaps the onDelete handler. Limits, flags and handlers are held in Compose state, so a
 * test can change them after first composition and Form recomposes with the new value. Values,
 * written JSON and event counts are read through FormHost.
 */
package telriren

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import telriren.utils.Attachment

/** Signature and image fields as a host uses them. */
class FileFieldsTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Gives the image test a directory for its PNG files; JUnit deletes it after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val host = FormHost(rule)

    @Test
    fun signatureIsDrawnSavedAsAPngDataUrlWithinTheSizeLimitAndCleared() {
        // Compose state, so the change below recomposes Form with the new limit while the drawn
        // stroke is kept and can be saved without redrawing.
        var limitMB by mutableStateOf(0)
        var hideLegal by mutableStateOf(false)
        host.show("""{"id": "sg", "type": "signature", "title": "Signed"}""") { editor ->
            Form(editor, maxAllowedSizeMB = limitMB, hideLegalVerbiage = hideLegal, onFieldChange = { host.events += it })
        }
        // The interaction is kept and run again after hideLegal changes.
        val legal = rule.onNodeWithText("may be electronically signed", substring = true)
        legal.assertExists()

        rule.onNodeWithTag("comp-input-sg").performClick()
        // Swipes across the middle, from 20% to 80% of the width, going 40 px down, over 300 ms,
        // to draw a stroke.
        rule.onNodeWithTag("signature-capture-sg").performTouchInput {
            swipe(Offset(width * .2f, centerY - 20f), Offset(width * .8f, centerY + 20f), 300)
        }
        // Any PNG is larger than 0 MB: refused, nothing changes.
        rule.onNodeWithTag("signature-save-sg").performClick()
        // The refusal message names the limit.
        rule.onNodeWithText("larger than 0 MB", substring = true).assertExists()
        assertEquals(null, host.value("sg"))

        limitMB = 1
        rule.onNodeWithTag("signature-save-sg").performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("signature-capture-sg").assertDoesNotExist()
        val url = host.value("sg") as String
        // The whole data URL must fit in 1 MB, counted as 1024 * 1024 characters.
        assertTrue(url.startsWith("data:image/png;base64,") && url.length <= 1024 * 1024)
        // The base64 payload after the comma decodes back into an image.
        val png = ImageIO.read(Base64.getDecoder().decode(url.substringAfter(",")).inputStream())
        // At least one pixel must have nonzero alpha, which shows the stroke was saved.
        assertTrue("the stroke is drawn", (0 until png.width).any { x -> (0 until png.height).any { y -> png.getRGB(x, y) ushr 24 != 0 } })
        // The preview's content description embeds the full data URL.
        rule.onNodeWithContentDescription("previewing $url").assertExists()

        rule.onNodeWithTag("comp-input-sg").performClick()
        // Clearing and saving an empty pad sets the value to null.
        rule.onNodeWithTag("signature-clear-sg").performClick()
        rule.onNodeWithTag("signature-save-sg").performClick()
        rule.waitForIdle()
        assertEquals(null, host.value("sg"))
        // The "Sign" prompt comes back once the field is empty.
        rule.onNodeWithText("Sign").assertExists()
        assertEquals(listOf(url, null), host.changesOf("sg"))
        assertEquals(2, host.eventsOf("sg"))

        hideLegal = true
        legal.assertDoesNotExist()
    }

    @Test
    fun imagesAreUploadedThroughOnUploadViewedSelectedAndDeletedOneOrMany() {
        // Writes a 32x32 PNG filled with one color into the temporary folder and returns its file
        // URI string.
        fun png(name: String, rgb: Int) = File(tmp.root, name).also { file ->
            ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB).apply {
                for (x in 0 until 32) for (y in 0 until 32) setRGB(x, y, rgb)
            }, "png", file)
        }.toURI().toString()
        val red = png("red.png", 0xFF0000)
        val blue = png("blue.png", 0x0000FF)
        val uploads = mutableListOf<ComponentEvent<*>>()
        val deletes = mutableListOf<ComponentEvent<*>>()
        val laterDeletes = mutableListOf<ComponentEvent<*>>()
        // Compose state, so the reassignment below recomposes Form with the new handler.
        var onDelete by mutableStateOf<(ComponentEvent<*>) -> Unit>({ deletes += it })
        host.show(
            """{"id": "many", "type": "image", "title": "Many"}""",
            """{"id": "one", "type": "image", "title": "One", "multi": false}""",
        ) { editor ->
            Form(
                editor,
                onUpload = { uploads += it; if (it.multi == true) listOf(red, null, blue) else listOf(blue) },
                onDelete = onDelete,
                onFieldChange = { host.events += it },
            )
        }
        fun attachments(field: String) = (host.value(field) as List<*>).map { it as Attachment }

        // Clicking the empty preview body starts an upload through onUpload.
        rule.onNodeWithTag("comp-preview-body-many").performClick()
        rule.waitForIdle()
        val many = attachments("many")
        // The null URL from onUpload is dropped, leaving two attachments.
        assertEquals(listOf(red, blue), many.map { it.url })
        // File names come from the last path segment of each URI.
        assertEquals(listOf("red.png", "blue.png"), many.map { it.fileName })
        val written = host.written("many")!!.jsonArray.map { it.jsonObject["url"]!!.jsonPrimitive.content }
        assertEquals(listOf(red, blue), written)
        // The first image is shown, decoded from its file.
        val first = rule.onNodeWithTag("comp-preview-body-many-${many[0].id}")
        // Decoding may finish after the UI is idle, so the test polls for up to 5 s until the
        // centre pixel is red.
        rule.waitUntil(5_000) {
            first.captureToImage().toPixelMap().let { it[it.width / 2, it.height / 2] } == Color.Red
        }

        // Opens the dialog, selects the second image, deletes it and closes.
        rule.onNodeWithTag("comp-preview-body-button-many").performClick()
        rule.onNodeWithTag("comp-dialog-image-many-${many[1].id}").performClick()
        rule.onNodeWithTag("comp-dialog-delete-many").performClick()
        rule.onNodeWithTag("comp-dialog-close-many").performClick()
        rule.waitForIdle()
        assertEquals(listOf(many[0]), attachments("many"))
        // The host is told which files went, and a handler it hands in later is the one called.
        assertEquals(listOf(many[1]), (deletes.single() as ComponentEvent.FieldEvent<*>).attachments)
        onDelete = { laterDeletes += it }

        rule.onNodeWithTag("comp-preview-body-one").performClick()
        rule.waitForIdle()
        assertEquals(listOf(blue), attachments("one").map { it.url })
        // The single field deletes through its own Delete picture control.
        rule.onNodeWithContentDescription("Delete picture").performClick()
        rule.waitForIdle()
        assertEquals(emptyList<Attachment>(), attachments("one"))
        // The empty preview body is still there, so a new upload can start.
        rule.onNodeWithTag("comp-preview-body-one").assertExists()

        assertEquals(listOf("many" to true, "one" to false), uploads.map { it.fieldId to it.multi })
        // The second delete went to the later handler only.
        assertEquals(listOf("many", "one"), (deletes + laterDeletes).map { it.fieldId })
        assertEquals(1, laterDeletes.size)
        // Each field has two events: one upload and one delete.
        assertEquals(2, host.eventsOf("many"))
        assertEquals(2, host.eventsOf("one"))
    }
}
