/*
 * Wraps the Material 3 Button so callers pass isEnabled instead of enabled. It defaults to the
 * standard button shape and forwards the modifier and row content unchanged.
 */
package telriren.utils

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/** The library's filled button; [isEnabled] false greys it out and ignores clicks. */
@Composable
fun JoyButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    content: @Composable RowScope.() -> Unit,
) {
    // The content is a RowScope lambda, so several children lay out side by side.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = isEnabled,
        shape = shape,
        content = content,
    )
}
