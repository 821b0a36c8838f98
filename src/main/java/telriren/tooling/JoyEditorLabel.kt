/*
 * Adapts a field editor to JoyFieldLabel: the id, title, required flag and decorators come from
 * the editor, and a tooltip is placed ahead of any extra actions.
 */
package telriren.tooling

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cinematic.watchAsState
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.editors.components.ComponentEditor
import telriren.tools.validation.ComponentValidity
import telriren.tooltip.ToolTip

/**
 * The [JoyFieldLabel] of a field's editor: its title, validity (shown only for a required field),
 * decorators and [tip], followed by [actions].
 */
@Composable
fun JoyEditorLabel(
    editor: ComponentEditor,
    validity: ComponentValidity,
    decoratorConfig: DecoratorConfig,
    onDecoratorClick: ((Decorator) -> Unit)?,
    tip: ToolTip? = editor.tip?.takeIf { it.visible },
    hasTrailingIcon: Boolean = editor.tip?.visible ?: false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Validity is passed only when the editor is required, and null otherwise. The decorators are
    // watched, so a change redraws the label. By default the tip appears only when the editor's
    // tip is marked visible, and it comes before the caller's actions in the label's action row.
    JoyFieldLabel(
        modifier = Modifier,
        id = editor.id,
        title = editor.title,
        validity = if (editor.required) validity else null,
        hasTrailingIcon = hasTrailingIcon,
        decorators = editor.decorators.watchAsState(),
        onDecoratorClick = onDecoratorClick,
        visibleLimitInFields = decoratorConfig.visibleLimitInFields,
        actions = {
            tip?.let { JoyTip(it, editor.id) }
            actions()
        }
    )
}
