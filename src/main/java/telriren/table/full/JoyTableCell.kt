/*
 * Draws one table cell by choosing a cell composable from the runtime type of the editor and
 * placing it inside a Box that carries the caller's modifier. Every branch gets the same test tag
 * and read-only flag. Most branches also get a remembered callback that turns the cell's signals
 * into the three optional change, focus and blur handlers. Date, image, signature and barcode
 * cells also receive extra inputs: the column format, the row time zone, the size limit, the
 * upload and delete handlers, or the capture handler. A null editor, or a type not listed, shows a
 * "?" placeholder.
 */
package telriren.table.full

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.Signal
import telriren.barcode.JoyBarcodeCell
import telriren.block.JoyBlockComponent
import telriren.date.JoyDateCell
import telriren.dropdown.JoyDropdownCell
import telriren.editors.barcode.BarcodeEditor
import telriren.editors.block.BlockEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.date.DateEditor
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.image.ImageEditor
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.number.NumberEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.editors.text.TextEditor
import telriren.editors.text_area.TextAreaEditor
import telriren.image.JoyImageInput
import telriren.multi_select.JoyMultiSelectCell
import telriren.number.JoyNumberCell
import telriren.signature.JoySignatureCell
import telriren.table.internal.table.ColumnVisualProperties
import telriren.text.JoyTextCell
import telriren.utils.Attachment
import telriren.utils.Option
import kotlinx.datetime.TimeZone

/**
 * The caller's modifier goes on the outer Box, so it sizes and places the whole cell, while each
 * inner cell only gets its alignment and test tag.
 */
@Composable
fun JoyTableCell(
    editor: ComponentEditor?,
    testTag: String,
    readonly: Boolean,
    visuals: ColumnVisualProperties?,
    modifier: Modifier,
    /** Time zone of the row, passed on to date cells. */
    rowTimeZone: TimeZone? = null,
    maxAllowedSizeMB: Int? = null,
    onUpload: (suspend () -> List<String>)? = null,
    onDelete: ((List<Attachment>) -> Unit)? = null,
    onCapture: (suspend () -> String?)? = null,
    onFieldChange: (() -> Unit)? = null,
    onBlur: (() -> Unit)? = null,
    onFocus: (() -> Unit)? = null,
) {
    // This is generic in T so one helper serves cells whose signals carry String, Double, Long,
    // List or Option? values. Only the kind of signal is used and the value it carries is dropped.
    // A missing handler is skipped.
    fun <T> emitSignal(signal: Signal<T>) {
        // This `when` is a statement, so a Signal kind not matched here triggers no handler.
        when (signal) {
            is Signal.Change -> onFieldChange?.invoke()
            is Signal.Focus -> onFocus?.invoke()
            is Signal.Blur -> onBlur?.invoke()
        }
    }

    // Children use `align` from the Box scope, which is why each branch builds a fresh Modifier
    // rather than reusing `modifier`.
    Box(modifier = modifier) {
        // The first matching `is` branch wins, and null falls through to `else`. In each branch,
        // `remember` is keyed on the three handlers, so the signal lambda keeps the same instance
        // across recompositions. It is rebuilt only when one of those handlers changes, which
        // keeps `emitSignal` from calling stale handlers.
        when (editor) {
            is TextEditor -> JoyTextCell(
                editor = editor,
                modifier = Modifier.testTag(testTag).align(Alignment.CenterStart),
                readonly = readonly,
                onCellSignal = remember(onFieldChange, onFocus, onBlur) {
                    { signal: Signal<String> -> emitSignal(signal) }
                },
            )

            is BlockEditor -> {
                // Block cells get neither the read-only flag nor a signal callback, so no change,
                // focus or blur handler fires for them. They are also padded 6 dp from the start.
                JoyBlockComponent(
                    editor = editor,
                    onBlurAndCommitPendingWrite = null,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 6.dp)
                        .testTag(testTag),
                )
            }

            is TextAreaEditor -> {
                // Text-area editors reuse the same cell as plain text editors. Here the test tag
                // is applied after alignment instead of before.
                JoyTextCell(
                    editor = editor,
                    modifier = Modifier.align(Alignment.CenterStart).testTag(testTag),
                    readonly = readonly,
                    onCellSignal = remember(onFieldChange, onFocus, onBlur) {
                        { signal: Signal<String> -> emitSignal(signal) }
                    },
                )
            }

            is NumberEditor -> {
                // Number cells signal Double values, but only the signal kind reaches the
                // handlers.
                JoyNumberCell(
                    editor = editor,
                    readonly = readonly,
                    modifier = Modifier.align(Alignment.CenterStart).testTag(testTag),
                    onCellSignal = remember(onFieldChange, onFocus, onBlur) {
                        { signal: Signal<Double> -> emitSignal(signal) }
                    },
                )
            }

            is SignatureEditor -> JoySignatureCell(
                editor = editor,
                modifier = Modifier.align(Alignment.CenterStart).testTag(testTag),
                maxAllowedSizeMB = maxAllowedSizeMB,
                readonly = readonly,
                onCellSignal = remember(onFieldChange, onFocus, onBlur) {
                    { signal: Signal<String> -> emitSignal(signal) }
                },
            )

            is DateEditor -> {
                // The column format is passed by position as the second argument and is null when
                // `visuals` is null. `rowTimeZone` may also be null, which is its default here.
                JoyDateCell(
                    editor = editor,
                    visuals?.format,
                    modifier = Modifier.align(Alignment.CenterStart).testTag(testTag),
                    onCellSignal = remember(onFieldChange, onFocus, onBlur) {
                        { signal: Signal<Long> -> emitSignal(signal) }
                    },
                    readonly = readonly,
                    rowTimeZone = rowTimeZone,
                )
            }

            is MultiSelectEditor -> {
                // This cell names its callback `onSignal` rather than `onCellSignal`, and its
                // signals carry the list of selected strings.
                JoyMultiSelectCell(
                    editor = editor,
                    modifier = Modifier.align(Alignment.CenterStart).testTag(testTag),
                    onSignal = remember(onFieldChange, onFocus, onBlur) {
                        { signal: Signal<List<String>> -> emitSignal(signal) }
                    },
                    readonly = readonly,
                )
            }

            is DropdownEditor -> {
                // The editor goes in through a parameter named `dropdown`, and signals carry a
                // nullable Option.
                JoyDropdownCell(
                    dropdown = editor,
                    readonly = readonly,
                    modifier = Modifier.align(Alignment.CenterStart).testTag(testTag),
                    onCellSignal = remember(onFieldChange, onFocus, onBlur) {
                        { signal: Signal<Option?> -> emitSignal(signal) }
                    },
                )
            }

            is ImageEditor -> {
                // This is the only branch centered rather than start-aligned. The origin is fixed
                // to `Origin.User`, and `multi` comes from the editor's component. The literal
                // `true` is positional, so it fills the parameter that follows `onDelete`.
                JoyImageInput(
                    imageEditor = editor,
                    readonly = readonly,
                    origin = Origin.User,
                    multi = editor.component.multi,
                    onUpload = onUpload,
                    onDelete = onDelete,
                    true,
                    modifier = Modifier.align(Alignment.Center).testTag(testTag),
                    maxAllowedSizeMB = maxAllowedSizeMB,
                    onCellSignal = remember(onFieldChange, onFocus, onBlur) {
                        { signal: Signal<List<Attachment>> -> emitSignal(signal) }
                    },
                )
            }

            is BarcodeEditor -> {
                // `onCapture` is passed through unchanged, so when the caller leaves it null the
                // barcode cell gets no capture handler.
                JoyBarcodeCell(
                    editor = editor,
                    modifier = Modifier.align(
                        Alignment.CenterStart
                    ).testTag(testTag),
                    readonly = readonly,
                    onCapture = onCapture,
                    onCellSignal = remember(onFieldChange, onFocus, onBlur) {
                        { signal: Signal<String> -> emitSignal(signal) }
                    },
                )
            }

            else -> Text(
                text = "?",
                modifier = Modifier.align(Alignment.Center).testTag(testTag)
            )
        }
    }
}
