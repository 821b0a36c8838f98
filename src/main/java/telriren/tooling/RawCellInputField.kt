/*
 * Edits a cell's text with a bare BasicTextField holding its own text state, seeded from the
 * caller's value. Each accepted edit updates that state and goes to onChange; numeric fields
 * filter edits first.
 */
package telriren.tooling

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.TextUnit
import telriren.number.isValidNumberFormat

@Composable
fun RawCellInputField(
    value: String?,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
    maxLines: Int = Int.MAX_VALUE,
    readonly: Boolean = false,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    minLines: Int = 1,
    isNumber: Boolean,
) {
    // Keyed on value, so a new value from the caller discards local edits; null shows as empty,
    // and "a\nb" becomes "a b" when maxLines is 1.
    val state = remember(value) {
        mutableStateOf(
            if (maxLines == 1) {
                value?.replace("\n", " ").orEmpty()
            } else {
                value.orEmpty()
            }
        )
    }
    BasicTextField(
        value = state.value,
        onValueChange = { input ->
            // Numeric fields ignore input that isn't a valid number and drop grouping commas
            if (!isNumber || input.isValidNumberFormat()) {
                val formattedValue = if (isNumber) input.replace(",", "") else input
                // A rejected edit reaches neither the local state nor onChange, so the field keeps
                // its previous text.
                state.value = formattedValue
                onChange(formattedValue)
            }
        },
        modifier = modifier.fillMaxSize(),
        readOnly = readonly,
        textStyle = LocalTextStyle.current.copy(
            color = LocalContentColor.current,
            lineHeight = TextUnit.Unspecified,
        ),
        keyboardOptions = keyboard,
        singleLine = maxLines == 1,
        maxLines = maxLines,
        minLines = minLines,
        cursorBrush = SolidColor(LocalContentColor.current),
        decorationBox = { it() },
    )
}
