package telriren.tooling

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import telriren.FocusManager
import telriren.editors.components.ComponentEditor
import telriren.utils.focusRequestModifier

/**
 * Ties an input's focus to its editor: a focus from code (`editor.focus()`) moves the focus here,
 * and each focus change of the input reaches [focus], which signals Focus and Blur.
 */
@Composable
internal fun Modifier.editorFocus(editor: ComponentEditor, focus: FocusManager<*>): Modifier {
    // One requester per input, kept across recompositions.
    val requester = remember { FocusRequester() }
    // requestFocus throws while the requester is not yet attached, so a failed request is ignored.
    return this
        .focusRequestModifier(editor) { runCatching { requester.requestFocus() } }
        .focusRequester(requester)
        .onFocusChanged { focus.handler(it) }
}
