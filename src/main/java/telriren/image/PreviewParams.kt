package telriren.image

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import telriren.utils.Attachment
import java.util.WeakHashMap

/**
 * What an image preview and its dialog share: the attachments, the selection, the focus and dialog
 * flags, and the upload through the host. A new PreviewParams is built whenever one of these
 * changes, so the loading flag is kept per coroutine scope (one per field) to outlive a rebuild.
 */
class PreviewParams(
    val attachments: MutableList<Attachment>,
    private val openDialog: (Boolean) -> Unit,
    private val onFocusChange: (Boolean) -> Unit,
    val selectedImages: MutableList<Attachment>,
    private val onAdded: (List<Attachment>) -> Unit,
    val readonly: Boolean,
    val onUpload: (suspend () -> List<Attachment>?)?,
    val hasFocus: Boolean,
    private val isDialogOpened: Boolean,
    private val scope: CoroutineScope
) {
    val value: MutableList<Attachment> get() = attachments

    // Setting focus reports the change; reading it gives the focus this params was built with.
    var focus: Boolean
        get() = hasFocus
        set(value) = onFocusChange(value)

    /**
     * This is the dialog flag as it was when this params was built.
     */
    fun isModalOpen(): Boolean = isDialogOpened

    fun openModal() = openDialog(true)

    fun closeModal() = openDialog(false)

    /**
     * Every params built with the same scope shares one loading state.
     */
    fun isLoading(): State<Boolean> = loading()

    /**
     * Asks the host for new files; the attachments it returns are handed to onAdded. onComplete
     * runs after the upload, whether it brought files, nothing, or failed.
     */
    fun onUploadHandler(onComplete: () -> Unit) {
        // With no host upload, onComplete runs at once and nothing loads.
        val upload = onUpload ?: return onComplete()
        val loading = loading()
        // A call made while an upload runs is dropped, and its onComplete never runs.
        if (loading.value) return
        scope.launch {
            loading.value = true
            // A failing host upload counts as no files rather than ending the form.
            val added = runCatching { upload() }.getOrNull().orEmpty()
            loading.value = false
            // An empty or failed upload never calls onAdded.
            if (added.isNotEmpty()) onAdded(added)
            onComplete()
        }
    }

    private fun loading(): MutableState<Boolean> =
        loadingStates.getOrPut(scope) { mutableStateOf(false) }
}

/**
 * Keys are held weakly, so a field's loading flag goes once its scope is no longer referenced.
 */
private val loadingStates = WeakHashMap<CoroutineScope, MutableState<Boolean>>()
