/*
 * Checks two guards that the field events depend on, outside Form. First, emit in Mode.readonly
 * drops a Change but still passes Focus and Blur to their handlers. Second, FocusManager signals
 * only when its focused state flips, and it runs its clearing callback just before the Blur it
 * sends.
 */
package telriren

import org.junit.Assert.assertEquals
import org.junit.Test
import telriren.editors.document.editorOf

/** The two guards the field events rest on that no Form path reaches on its own. */
class FormSignalsTest {
    @Test
    fun readOnlyEmitDropsChangesAndFocusManagerSignalsOnceACycle() {
        val editor = editorOf(formDoc("""{"id": "t", "type": "text"}""", listOf("t")))
        val page = editor.pages.state.value.page!!
        val heard = mutableListOf<String>()
        // The same emit call runs once for each signal, and only the handler chosen by that signal
        // appends to heard, so the list shows which signals survived read-only mode.
        listOf(Signal.Change("x"), Signal.Focus, Signal.Blur(null)).forEach { signal ->
            emit(editor.field("t")!!, page, "d1", "doc_one", "file1", editor.positions(page), "", Mode.readonly,
                { heard += "change" }, { heard += "focus" }, { heard += "blur" }, signal)
        }
        assertEquals(listOf("focus", "blur"), heard)

        val signals = mutableListOf<Any>()
        val focus = FocusManager<String>({ signals += it }, readOnly = false) { signals += "cleared" }
        // Repeated calls in the same state are dropped: two focuses give one Focus, and two blurs
        // give one clear and one Blur.
        focus.focus(); focus.focus(); focus.blur(); focus.blur(); focus.focus()
        assertEquals(listOf(Signal.Focus, "cleared", Signal.Blur(null), Signal.Focus), signals)
    }
}
