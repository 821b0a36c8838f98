/*
 * Groups a form's page, document and file identifiers, field positions, coroutine scope, mode,
 * display flags, license and optional event callbacks into one value with read-only properties.
 */
package telriren.form

import telriren.ComponentEvent
import telriren.FieldPosition
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.file.AbstractFileEditor
import kotlinx.coroutines.CoroutineScope

/**
 * Every callback is nullable, so callers must check for null before invoking it. onUpload and
 * onCapture are suspend lambdas and must be called from a coroutine. All five callbacks take the
 * ComponentEvent as receiver. Being a data class, equality compares the lambdas by reference.
 */
data class FormContext(
    val page: Page,
    val documentId: String,
    val documentIdentifier: String,
    val fileId: String,
    val fieldPositionMap: Map<String, FieldPosition>,
    val scope: CoroutineScope,
    val mode: Mode,
    val maxAllowedSizeMB: Int?,
    val showUnsupportedColumns: Boolean,
    val singleClickRowEdit: Boolean,
    val showRowNumbers: Boolean,
    val license: License,
    val onUpload: (suspend (ComponentEvent<out AbstractFileEditor>.() -> List<String?>?))?,
    val onCapture: (suspend (ComponentEvent<out AbstractCompStringEditor>.() -> String?))?,
    val onFieldChange: (ComponentEvent<*>.() -> Unit)?,
    val onBlur: (ComponentEvent<*>.() -> Unit)?,
    val onFocus: (ComponentEvent<*>.() -> Unit)?,
)
