package telriren.block

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import cinematic.watchAsState
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.FieldPosition
import telriren.editors.block.BlockEditor
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tools.visibility.Visibility

/**
 * A block: it shows its text and takes no input. In a form ([onDecoratorClick] given) it is a
 * field with its decorators, if any, above the text; in a table cell it is the text on one line.
 * A block has nothing to commit, so [onBlurAndCommitPendingWrite] is never called.
 */
@Composable
fun JoyBlockComponent(
    editor: BlockEditor,
    modifier: Modifier = Modifier,
    position: FieldPosition? = null,
    decoratorConfig: DecoratorConfig = DecoratorConfig(),
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    onBlurAndCommitPendingWrite: (() -> Unit)? = null,
) {
    val state = editor.state.watchAsState()
    // With no decorator click handler the block is a table cell: plain one-line text, cut with an
    // ellipsis, with no visibility check, label or test tag.
    if (onDecoratorClick == null) {
        Text(
            text = state.data.orEmpty(),
            modifier = modifier,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        return
    }
    // Only the form layout hides itself when visibility is Hidden.
    val isVisible = remember(state.visibility) { state.visibility != Visibility.Hidden }
    JoyComponent(isVisible = isVisible, modifier = modifier) {
        val decorators = editor.decorators.watchAsState()
        // The label is drawn only when there are decorators, so a block without decorators never
        // shows its title; no validity is passed.
        if (decorators.isNotEmpty()) {
            JoyFieldLabel(
                modifier = Modifier,
                id = editor.id,
                title = editor.title,
                validity = null,
                hasTrailingIcon = false,
                decorators = decorators,
                onDecoratorClick = onDecoratorClick,
                visibleLimitInFields = decoratorConfig.visibleLimitInFields,
            )
        }
        // Tests find this text through the comp-output tag; a null value shows as empty text.
        Text(
            text = state.data.orEmpty(),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("comp-output-${editor.id}"),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
