package telriren.components.filter

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

// A number being typed: an optional minus, digits, and at most one decimal point.
private val partialNumber = Regex("-?\\d*\\.?\\d*")

/**
 * Single-line filter input. With numeric set, grouping commas are dropped and any other text that
 * is not (the start of) a number is ignored.
 */
@Composable
fun JoyFilterTextField(
    text: String?,
    placeholder: String,
    onValueChange: (String) -> Unit,
    numeric: Boolean = false,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = text ?: "",
        onValueChange = { input ->
            if (!numeric) {
                onValueChange(input)
            } else {
                val number = input.replace(",", "")
                if (partialNumber.matches(number)) onValueChange(number)
            }
        },
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text),
    )
}
