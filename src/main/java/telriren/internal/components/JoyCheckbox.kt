/*
 * Wraps Material 3's TriStateCheckbox so that the checkmark and the outline are drawn with strokes
 * of a whole-pixel width, and the checkmark has rounded ends and corners. The Boolean overload
 * turns its arguments into a ToggleableState and a click lambda, then hands them to the tri-state
 * overload, which does the drawing. The preview functions show the checked and unchecked states,
 * once enabled and once disabled.
 */
package telriren.internal.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.state.ToggleableState
import kotlin.math.floor
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Boolean form: a true checked maps to On and a false one to Off. The click lambda reports the
 * negated value, so a click on a checked box passes false. The lambda is remembered with
 * onCheckedChange and checked as keys, so it is rebuilt when either one changes. A null callback
 * gives a null onClick.
 */
@Composable
fun JoyCheckbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: CheckboxColors = CheckboxDefaults.colors(),
    interactionSource: MutableInteractionSource? = null
) = JoyCheckbox(
    state = ToggleableState(checked),
    onClick = if (onCheckedChange != null) { remember(onCheckedChange, checked) { { onCheckedChange(!checked) } } } else null,
    modifier = modifier,
    enabled = enabled,
    colors = colors,
    interactionSource = interactionSource
)

@Composable
fun JoyCheckbox(
    state: ToggleableState,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: CheckboxColors = CheckboxDefaults.colors(),
    interactionSource: MutableInteractionSource? = null
) {
    val density = LocalDensity.current
    // Stroke width rounded down to whole pixels
    val strokeWidthPx = floor(with(density) { CheckboxDefaults.StrokeWidth.toPx() })
    // Both strokes share one width, but only the checkmark gets round caps and joins. The outline
    // keeps Stroke's default cap and join.
    TriStateCheckbox(
        state = state,
        onClick = onClick,
        checkmarkStroke = Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round, join = StrokeJoin.Round
        ),
        outlineStroke = Stroke(width = strokeWidthPx),
        modifier = modifier,
        enabled = enabled,
        colors = colors,
        interactionSource = interactionSource
    )
}

@Preview
@Composable
private fun JoyCheckboxPreview() {
    MaterialTheme {
        Column(modifier = Modifier.background(Color.White)) {
            // A no-op callback keeps the boxes clickable in the enabled preview.
            JoyCheckbox(checked = true, onCheckedChange = {})
            JoyCheckbox(checked = false, onCheckedChange = {})
        }
    }
}

@Preview
@Composable
private fun JoyCheckboxPreviewDisabled() {
    MaterialTheme {
        Column(modifier = Modifier.background(Color.White)) {
            // Null callbacks give a null onClick, and enabled is false, to show the disabled
            // colors.
            JoyCheckbox(checked = true, onCheckedChange = null, enabled = false)
            JoyCheckbox(checked = false, onCheckedChange = null, enabled = false)
        }
    }
}
