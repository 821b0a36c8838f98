/*
 * Keeps its own query text and reports a filtered copy of the options to the caller on every edit.
 * Results are reported only on edits, so nothing is reported before the first keystroke or when
 * the options change.
 */
package telriren.utils

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * A search field over [options]: each edit reports the options whose value contains the query
 * (ignoring case); an empty query reports them all.
 */
@Composable
fun TextSearch(
    options: List<Option>,
    onResult: (List<Option>) -> Unit,
) {
    // The query is local remembered state: the caller never sets it and only receives filtered
    // lists.
    var query by remember { mutableStateOf("") }
    // The filter trims the text, so "  ab " matches "Cab". Whitespace-only input counts as blank
    // and returns every option, deleted ones included.
    OutlinedTextField(
        value = query,
        onValueChange = { text ->
            query = text
            onResult(if (text.isBlank()) options else options.filter { it.value.contains(text.trim(), ignoreCase = true) })
        },
        modifier = Modifier.fillMaxWidth().testTag("search"),
        singleLine = true,
        placeholder = { Text("Search") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
    )
}
