package telriren.internal

import androidx.compose.ui.focus.FocusState

/** A constant [FocusState] that reports focus, for callers that signal focus themselves. */
object ActiveFocusState : FocusState {
    /**
     * Both focus flags report true, so readers treat the field as focused.
     */
    override val isFocused: Boolean get() = true
    override val hasFocus: Boolean get() = true
    /**
     * Neither constant captures focus.
     */
    override val isCaptured: Boolean get() = false
}

/** A constant [FocusState] that reports no focus. */
object InActiveFocusState : FocusState {
    override val isFocused: Boolean get() = false
    override val hasFocus: Boolean get() = false
    override val isCaptured: Boolean get() = false
}
