package telriren

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusState

/**
 * Turns a field's focus changes into Focus and Blur signals, each once per focus cycle. In
 * read-only mode the field takes no focus, so nothing is signalled. onClear runs when focus leaves.
 */
class FocusManager<T>(
    private val onSignal: (Signal<T>) -> Unit,
    private val readOnly: Boolean,
    private val onClear: () -> Unit
) {
    /**
     * This flag makes repeated hasFocus callbacks send a single Focus, and a blur without a prior
     * focus send nothing.
     */
    private var focused = false

    fun focus() {
        // In read-only mode focused stays false, so blur never signals either.
        if (readOnly || focused) return
        focused = true
        onSignal(Signal.Focus)
    }

    fun blur() {
        if (!focused) return
        focused = false
        // onClear runs before Blur is signalled.
        onClear()
        onSignal(Signal.Blur(null))
    }

    /** For Modifier.onFocusChanged. */
    val handler: (FocusState) -> Unit = { state -> if (state.hasFocus) focus() else blur() }
}

/** A [FocusManager] kept across recompositions until readonly or onSignal changes. */
@Composable
fun <T> rememberFocusManager(readonly: Boolean, onSignal: (Signal<T>) -> Unit): FocusManager<T> =
    remember(readonly, onSignal) { FocusManager(onSignal, readonly) {} }
