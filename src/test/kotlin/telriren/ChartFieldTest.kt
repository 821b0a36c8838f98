/*
 * UI test driving chart fields through FormHost. It shows a chart with one line and an empty
 * chart, and checks that the first line's colour appears in the rendered image. It then opens the
 * editor to add, edit and remove points, and checks the editor value, the JSON written back and
 * the counts of events and changes. The empty chart checks that a line must be added before its
 * first point.
 */
package telriren

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.editors.chart.ChartLine

/** A chart field as a host uses it. */
class ChartFieldTest {
    @get:Rule
    val rule = createComposeRule()
    private val host = FormHost(rule)

    @Test
    fun chartShowsItsLinesAndItsEditorAddsChangesAndRemovesPoints() {
        host.show(
            """{"id": "ch", "type": "chart", "title": "Sales", "value": [{"id": "l1", "title": "North",
                "points": [{"id": "p1", "x": 1, "y": 2}, {"id": "p2", "x": 3, "y": 5}]}]}""",
            """{"id": "new", "type": "chart", "title": "New"}""",
        )
        // The first line's colour (its points are dots of it).
        val pixels = rule.onNodeWithTag("comp-chart-ch").captureToImage().toPixelMap()
        // Scans every pixel for this exact colour; a single matching pixel is enough to pass.
        assertTrue((0 until pixels.width).any { x -> (0 until pixels.height).any { y -> pixels[x, y] == Color(0xFF1E88E5) } })
        fun lines(field: String) = (host.value(field) as List<*>).map { it as ChartLine }
        // single() fails the test if the chart ever holds more than one line.
        fun points() = lines("ch").single().points

        rule.onNodeWithTag("comp-chart-ch").performClick()
        rule.onNodeWithText("North").assertExists()
        rule.onNodeWithTag("chart-add-point-l1").performClick()
        rule.waitForIdle()
        // The new point's id is generated, so it is read back from the editor value before its
        // inputs are found by tag.
        val added = points().last().id
        rule.onNodeWithTag("chart-x-$added").performTextReplacement("7")
        rule.onNodeWithTag("chart-y-$added").performTextReplacement("4.5")
        // Removing p1 leaves p2 first and the added point last, the order asserted below.
        rule.onNodeWithTag("chart-remove-point-p1").performClick()
        rule.waitForIdle()
        // The x input still shows the typed text after the removal, before the editor is closed.
        assertEquals("7", host.shown("chart-x-$added"))
        rule.onNodeWithTag("chart-done-ch").performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("chart-done-ch").assertDoesNotExist()

        // x and y are typed as text but stored as Doubles: "7" becomes 7.0 and "4.5" becomes 4.5.
        assertEquals(listOf(Triple("p2", 3.0, 5.0), Triple(added, 7.0, 4.5)), points().map { Triple(it.id, it.x, it.y) })
        val written = host.written("ch")!!.jsonArray.single().jsonObject["points"]!!.jsonArray
        // x is written as a JSON number printed with a decimal, so the 3 read in comes back as
        // 3.0.
        assertEquals(listOf("3.0", "7.0"), written.map { it.jsonObject["x"].toString() })
        // Four matches the four edits above: the added point, the x edit, the y edit and the
        // removal.
        assertEquals(4, host.eventsOf("ch"))
        assertEquals(4, host.changesOf("ch").size)

        // A chart without lines gets a first line, then its points.
        rule.onNodeWithTag("comp-chart-new").performClick()
        // The empty chart has no line to add a point to, so a line is added first and its
        // generated id names the point button.
        rule.onNodeWithTag("chart-add-line-new").performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("chart-add-point-${lines("new").single().id}").performClick()
        rule.onNodeWithTag("chart-done-new").performClick()
        rule.waitForIdle()
        assertEquals(listOf("Line 1" to 1), lines("new").map { it.title to it.points.size })
        // Two matches the two edits: the new line and its point.
        assertEquals(2, host.eventsOf("new"))
    }
}
