/*
 * Builds the header of a table-like field. It hands the editor's id, title and decorators, plus
 * the caller's validity and callbacks, to JoyFieldLabel. The actions slot holds a tip icon and an
 * add button, and the tip icon appears only when a tip exists and is visible.
 */
package telriren.tooling

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cinematic.watchAsState
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.editors.components.ComponentEditor
import telriren.tools.validation.ComponentValidity

/**
 * The label of a table-like field: title, required mark and validity ([validityState] is null for
 * an optional field), decorators, the tip, and an add button that calls [onAddClick].
 */
@Composable
fun JoyTableLabel(
    field: ComponentEditor,
    validityState: ComponentValidity?,
    onClick: ((Decorator) -> Unit)?,
    decoratorConfig: DecoratorConfig,
    onAddClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The actions slot always holds at least the add button, so hasTrailingIcon is passed as true
    // whether or not the tip appears.
    JoyFieldLabel(
        modifier = modifier,
        id = field.id,
        title = field.title,
        validity = validityState,
        hasTrailingIcon = true,
        decorators = field.decorators.watchAsState(),
        onDecoratorClick = onClick,
        visibleLimitInFields = decoratorConfig.visibleLimitInFields,
        actions = {
            field.tip?.takeIf { it.visible }?.let { JoyTip(it, field.id) }
            JoyIconButton(
                onClick = onAddClick,
                modifier = Modifier.testTag("comp-add-${field.id}"),
            ) {
                // The button has no text of its own, so this description is its only accessible
                // label.
                Icon(Icons.Filled.Add, contentDescription = "Add")
            }
        },
    )
}
