package telriren.collection

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.DialogProperties
import telriren.ComponentEvent
import telriren.ComponentEvent.CellEvent
import telriren.Page
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.CollectionState
import telriren.editors.collection.RowManager
import telriren.editors.collection.entries.RowEntry
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.utils.Submission
import telriren.table.TableSchema

/**
 * The library's full-screen dialogs: without the platform's fixed width, so the content's modifier
 * alone sets the size.
 */
val telrirenDialogProperty = DialogProperties(usePlatformDefaultWidth = false)

/** The collection is opened from its add action: it starts with no rows selected. */
internal suspend fun onFocusEditor(editor: CollectionEditor) {
    editor.unselectAll()
}

/** The collection is opened from a click on its preview: as [onFocusEditor], without focusing it. */
internal suspend fun onEditorClickNoFocus(editor: CollectionEditor) {
    editor.unselectAll()
}

/** The dialog was dismissed from outside: the collection loses focus. */
internal suspend fun onEditorBlur(editor: CollectionEditor) {
    editor.blur()
}

/**
 * The dialog was closed from its own close action. Every edit is already written into the
 * document, so closing drops the selection and blurs the collection.
 */
internal suspend fun onEditorBlurSubmit(editor: CollectionEditor) {
    // The selection is dropped before blur, so the collection has no rows selected when it blurs.
    editor.unselectAll()
    editor.blur()
}

/** Scrolls the collection's list to [row]'s line; nothing for null or a row no longer listed. */
internal suspend fun scrollRowIntoView(row: RowEntry?, state: CollectionState, listState: LazyListState) {
    // A null row returns at once without touching the list.
    val rowId = row?.manager?.row?.id ?: return
    // The position counts entries of every kind, not rows alone; a row missing from the entries
    // gives -1, and nothing scrolls.
    val index = state.entries.indexOfFirst { it is RowEntry && it.manager.row.id == rowId }
    if (index >= 0) listState.scrollToItem(index)
}

/** The ids of the selected rows, in the order they were selected. */
internal fun collectRowIds(selected: State<List<RowManager>>, editor: CollectionEditor): List<String> =
    selected.value.map { it.row.id }

/** Checks the row open in the row form; [submission] is Submitting meanwhile, then the result. */
internal suspend fun submitEditor(editor: CollectionEditor, submission: MutableState<Submission>) {
    // Submitting is set first, so observers see it while submit suspends; the result then replaces
    // it.
    submission.value = Submission.Submitting
    submission.value = editor.submit()
}

/**
 * The event handed to the host's onCapture for a barcode typed into a filter of this table schema:
 * a cell event without a source field or rows.
 */
internal fun TableSchema.captureFilterEvent(
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
): ComponentEvent<AbstractCompStringEditor> = CellEvent(
    source = null,
    page = page,
    rowIds = null,
    schemaId = id,
    id = documentId,
    identifier = documentIdentifier,
    fieldId = "filter-barcode-id",
    fieldIdentifier = "field_filter-barcode-id",
    fileId = fileId,
    fieldPositionId = "",
)
