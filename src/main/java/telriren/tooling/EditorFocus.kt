package telriren.tooling

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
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
 * and each real focus change is passed once to the editor and, as a Focus or Blur signal, to
 * [focus].
 */
@Composable
internal fun Modifier.editorFocus(editor: ComponentEditor, focus: FocusManager<*>): Modifier {
    val requester = remember { FocusRequester() }
    val hadFocus = remember(editor) { mutableStateOf(false) }
    return this
        .focusRequestModifier(editor) { requester.requestFocus() }
        .focusRequester(requester)
        .onFocusChanged {
            if (it.hasFocus == hadFocus.value) return@onFocusChanged
            hadFocus.value = it.hasFocus
            if (it.hasFocus) {
                editor.focus()
                focus.focus()
            } else {
                editor.blur()
                focus.blur()
            }
        }
}
