/*
 * Keeps an editable local copy of the field's attachments and a selection list, and bundles them
 * with focus and dialog callbacks into a PreviewParams that the caller's preview composable
 * renders. The preview drives the rest through openDialog and onFocusChange. Opening either hands
 * off to onOpenInline or shows the built-in Dialog with ImageDialogContent over the same two
 * lists. Deleting there removes the selected items from the local copy and reports them through
 * onRemoved.
 */
package telriren.image

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import telriren.internal.ActiveFocusState
import telriren.internal.InActiveFocusState
import telriren.utils.Attachment

/**
 * Generic composable that handles state management and dialog orchestration
 * for image fields. Rendering of the preview is provided via the preview callback.
 */
@Composable
fun RawImageField(
    id: String,
    title: String,
    isRequired: Boolean,
    isValid: Boolean,
    uploaded: List<Attachment>,
    readonly: Boolean,
    maxAllowedSizeMB: Int? = null,
    onUpload: (suspend () -> List<Attachment>?)? = null,
    onDialog: (Boolean) -> Unit,
    onOpenInline: (() -> Unit)? = null,
    onAdded: (List<Attachment>) -> Unit,
    onFocus: (FocusState) -> Unit,
    onRemoved: (List<Attachment>) -> Unit,
    preview: @Composable (PreviewParams) -> Unit
) {
    // Keyed on uploaded, so an uploaded value that is not equal to the previous one rebuilds the
    // copy and discards local removals.
    val attachmentList = remember(uploaded) {
        mutableStateListOf<Attachment>().apply {
            addAll(uploaded)
        }
    }
    // Not keyed, so the selection survives a rebuild of attachmentList and may then hold ids that
    // list no longer contains.
    val selectedImages = remember { mutableStateListOf<Attachment>() }
    var isDialogOpened by remember { mutableStateOf(false) }
    var hasFocus by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Id snapshots serve as remember keys, so params is rebuilt when either list's membership
    // changes, not only when a list object changes.
    val attachmentIds = attachmentList.map { it.id }
    val selectedImageIds = selectedImages.map { it.id }

    val params by remember(attachmentIds, selectedImageIds, isDialogOpened, readonly, hasFocus, onOpenInline) {
        derivedStateOf {
            PreviewParams(
                attachments = attachmentList,
                openDialog = {
                    // Inline mode: delegate to onOpenInline instead of opening RawImageField's own Dialog
                    if (it && onOpenInline != null) {
                        // Opening inline counts as gaining focus, and hasFocus stops
                        // ActiveFocusState being sent twice.
                        if (!hasFocus) {
                            hasFocus = true
                            onFocus(ActiveFocusState)
                        }
                        onOpenInline()
                    } else {
                        // Closing always lands here, even in inline mode, so isDialogOpened resets
                        // and onDialog(false) fires.
                        isDialogOpened = it
                        onDialog(it)
                    }
                },
                onFocusChange = { focused ->
                    // Only report actual focus changes, and never for readonly fields.
                    if (hasFocus != focused && !readonly) {
                        hasFocus = focused
                        // Maps the boolean onto the library's focus state objects before
                        // reporting.
                        val state = if (focused) ActiveFocusState else InActiveFocusState
                        onFocus(state)
                    }
                },
                selectedImages = selectedImages,
                onAdded = onAdded,
                readonly = readonly,
                onUpload = onUpload,
                hasFocus = hasFocus,
                isDialogOpened = isDialogOpened,
                scope = scope
            )
        }
    }

    // Render the preview via provided callback
    preview(params)

    // Dialog — managed by RawImageField
    if (isDialogOpened) {
        // usePlatformDefaultWidth = false lets the dialog content set its own width instead of the
        // platform default.
        Dialog(
            onDismissRequest = params::closeModal,
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // onDelete matches by id, not by reference, and passes a copy of the selection before
            // clearing it. For example, with a, b, c attached and b selected, a and c remain and
            // onRemoved receives [b].
            ImageDialogContent(
                title = title,
                id = id,
                isRequired = isRequired,
                isValid = isValid,
                attachmentList = attachmentList,
                selectedImages = selectedImages,
                params = params,
                readonly = readonly,
                onDelete = {
                    val ids = selectedImages.map { it.id }
                    attachmentList.removeAll { it.id in ids }
                    onRemoved(selectedImages.toList())
                    selectedImages.clear()
                },
                maxAllowedSizeMB = maxAllowedSizeMB
            )
        }
    }
}
