/*
 * Renders the input control that edits one table column filter, choosing the editor from the
 * filter's concrete type inside a Box. Each branch keeps its own Compose state seeded from the
 * filter's current value, writes each edit to that state and then passes it to onUpdate. The
 * parent therefore gets every change while the control shows the edit without waiting for a new
 * value.
 */
package telriren.components.filter

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import telriren.barcode.CaptureButton
import telriren.barcode.RawBarcodeField
import telriren.collection.filter.JoyTableSelectionDropDown
import telriren.editors.table.ColumnFilter
import telriren.editors.table.ColumnTransformer
import telriren.table.internal.table.ColumnVisualProperties
import telriren.utils.Option
import kotlinx.datetime.TimeZone

/**
 * The modifier styles only the outer Box. Only the date branch reads visualPosition, and only the
 * barcode branch reads onCapture. The onUpdate parameter takes Any? because each branch sends
 * whatever type its own editor produces.
 */
@Composable
fun JoyFilterComponent(
    transformer: ColumnTransformer,
    modifier: Modifier = Modifier,
    visualPosition: ColumnVisualProperties?,
    onCapture: (suspend () -> String)? = null,
    onUpdate: (Any?) -> Unit,
) {
    Box(modifier = modifier) {
        // A transformer that matches none of these types leaves the Box empty.
        when (transformer) {
            is ColumnFilter.BarcodeColumnFilter -> {
                // The remember call has no key, so transformer.value is read only when this branch
                // first enters composition; later changes to it do not reset the field while the
                // branch stays composed.
                var value by remember { mutableStateOf(transformer.value) }
                RawBarcodeField(
                    value = value,
                    placeholder = "Scan or enter barcode",
                    onValueChange = remember(onUpdate) {
                        {
                            // Local state is set first so the field shows the typed or scanned
                            // text even if the parent never sends a new transformer.
                            value = it
                            onUpdate(it)
                        }
                    },
                    trailingContent = {
                        CaptureButton(
                            modifier = Modifier.testTag("capture-${transformer.id}"),
                            onClick = remember<suspend () -> Unit>(onCapture, onUpdate) {
                                {
                                    // Store the captured barcode and forward it as the filter value
                                    val captured = onCapture?.invoke()
                                    // Nothing changes if onCapture is null or it returns null, so
                                    // a cancelled or missing capture keeps the current value.
                                    if (captured != null) {
                                        value = captured
                                        onUpdate(captured)
                                    }
                                }
                            },
                        )
                    },
                )
            }

            is ColumnFilter.DateColumnFilter -> {
                var value by remember { mutableStateOf(transformer.value) }
                // The column's own format is used if visualPosition is null or has no format. For
                // example, a null visualPosition with a column format of "dd.MM.yyyy" gives
                // "dd.MM.yyyy".
                val format = visualPosition?.format ?: transformer.column.format
                JoyFilterDateField(
                    millis = value,
                    format = format,
                    timeZone = TimeZone.currentSystemDefault(),
                    columnId = transformer.id,
                    onUpdate = remember(onUpdate) {
                        {
                            value = it
                            onUpdate(it)
                        }
                    },
                )
            }

            is ColumnFilter.DropdownColumnFilter -> {
                // The dropdown and multiselect branches are the same: both render the column's
                // options in one dropdown and report each selection.
                var selectedOption by remember { mutableStateOf(transformer.value) }
                val options = transformer.column.options
                JoyTableSelectionDropDown(
                    options = options,
                    selected = selectedOption,
                    onSelect = remember(onUpdate) {
                        {
                            selectedOption = it
                            onUpdate(it)
                        }
                    },
                )
            }

            is ColumnFilter.MultiselectColumnFilter -> {
                var selectedOption by remember { mutableStateOf(transformer.value) }
                val options = transformer.column.options
                JoyTableSelectionDropDown(
                    options = options,
                    selected = selectedOption,
                    onSelect = remember(onUpdate) {
                        {
                            selectedOption = it
                            onUpdate(it)
                        }
                    },
                )
            }

            is ColumnFilter.TextColumnFilter -> {
                var value by remember { mutableStateOf(transformer.value) }
                JoyFilterTextField(
                    text = value,
                    placeholder = "Enter text",
                    onValueChange = remember(onUpdate) {
                        {
                            value = it
                            onUpdate(it)
                        }
                    },
                )
            }

            is ColumnFilter.NumberColumnFilter -> {
                var value by remember { mutableStateOf(transformer.value) }
                // This matches the text branch except for the extra true argument passed to
                // JoyFilterTextField.
                JoyFilterTextField(
                    text = value,
                    placeholder = "Enter number",
                    onValueChange = remember(onUpdate) {
                        {
                            value = it
                            onUpdate(it)
                        }
                    },
                    true,
                )
            }

            is ColumnFilter.EmptyColumnFilter -> { }
        }
    }
}
