/*
 * Renders a collection field as a label and a table preview, then opens the collection in a
 * dialog, a filter dialog and a row-form dialog. When onOpenInline is set, every open request goes
 * to that callback instead, and neither the collection dialog nor the row form is shown. Local
 * Compose states tie the parts together: showInline, showFilterView, the navigation parameters,
 * the submission state and a shared scroll state. A goto-row target on the editor opens the dialog
 * and a row through a LaunchedEffect. Every event raised from the row form is turned into a cell
 * event that carries the row ids, the table, the parent path and the document context.
 */
package telriren.collection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import cinematic.watchAsState

import telriren.ComponentEvent
import telriren.ComponentEvent.CellEvent
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.Signal
import telriren.rememberFocusManager
import telriren.collection.full.JoyCollectionDialogContent
import telriren.components.filter.CollectionFilterView
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.RowManager
import telriren.editors.collection.entries.RowEntry
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.Origin
import telriren.editors.utils.Submission
import telriren.table.preview.JoyTablePreview
import telriren.table.TableSchema
import telriren.table.rowForm.RowForm
import telriren.table.tools.ListStateKeys
import telriren.table.tools.rememberScrollPositionListState
import telriren.tooling.JoyComponent
import telriren.tooling.JoyTableLabel
import telriren.tooling.rememberScopedLive
import telriren.tools.visibility.Visibility
import telriren.utils.FormDialog
import telriren.utils.previewFocusBorderModifier

import kotlin.collections.listOf
import kotlin.collections.emptyList
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Dotted path of the parent row indexes and table schema ids leading to this row,
 * or null for a row without a parent.
 */
fun RowManager.buildParentPath(editor: CollectionEditor): String? {
    // A row without a parent manager has no path, so the recursion ends at a top-level row.
    val parentManager = parent ?: return null
    val rowEntries = editor.state.value.entries.filterIsInstance<RowEntry>()
    // The parent is looked up among the editor's current row entries by row id. If the parent has
    // no entry in that list, the whole path is null.
    val parentRowEntry = rowEntries.firstOrNull { it.manager.row.id == parentManager.row.id } ?: return null
    // The path uses the parent's 0-based index among its table's rows, not its displayed number,
    // so a filter or sort does not change it.
    val parentIndex = parentRowEntry.manager.table.rows.position(parentManager.row.id)
    // Recursion climbs one level per call, building the prefix from the parent's own parent.
    val ancestorPath = parentRowEntry.manager.buildParentPath(editor)
    // The segment holds the parent's index and this manager's tableSchemaId. For example, a parent
    // at index 2 under a schema "s1", whose ancestor path is "0.t", gives "0.t.2.s1". Without an
    // ancestor it gives "2.s1".
    return if (ancestorPath != null) "$ancestorPath.$parentIndex.$tableSchemaId" else "$parentIndex.$tableSchemaId"
}

/**
 * Draws the field in the document and hosts the dialogs the field opens. Several dialogs read the
 * same remembered states, so opening or closing one changes what the others show.
 */
@Composable
fun JoyCollectionComponent(
    editor: CollectionEditor,
    mode: Mode,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    preview: Int,
    modifier: Modifier,
    maxAllowedSizeMB: Int? = null,
    license: License,
    page: Page,
    showRowNumbers: Boolean,
    singleClickRowEdit: Boolean,
    onUpload: (suspend (ComponentEvent<AbstractFileEditor>) -> List<String>)? = null,
    onDelete: ((CellEvent<AbstractFileEditor>) -> Unit)? = null,
    onCapture: (suspend (ComponentEvent<AbstractCompStringEditor>) -> String)? = null,
    onFieldChange: ((ComponentEvent<*>) -> Unit)? = null,
    onBlur: ((CellEvent<*>) -> Unit)? = null,
    onFocus: ((CellEvent<*>) -> Unit)? = null,
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    showUnsupportedColumns: Boolean,
    onSignal: ((Signal<out Any>) -> Unit),
    onOpenInline: ((CollectionEditor) -> Unit)? = null,
    decoratorConfig: DecoratorConfig,
) {
    // Whether the collection dialog is open. It is only set to true when onOpenInline is null.
    val showInline = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Shared with CollectionFilterDialogHost, which shows the filter dialog while this is true.
    // The collection dialog sets it through onShowFilterView.
    val showFilterView = remember { mutableStateOf(false) }
    // Treats a disabled editor the same as read-only mode. In that case focus is not requested
    // when the label or preview is clicked.
    val isReadonly = (editor.disabled || mode == Mode.readonly)
    // Observed snapshot of the editor state. Its visibility, validity and form drive recomposition
    // below.
    val editorOb = editor.state.watchAsState()
    val focusManager = rememberFocusManager(isReadonly, onSignal = onSignal)
    // The preview shows the root table of the collection.
    val table = editor.root()

    // The whole field is left out only when visibility is Hidden. Every other visibility shows it.
    JoyComponent(isVisible = remember(editorOb.visibility) { editorOb.visibility != Visibility.Hidden }, modifier = modifier) {
        JoyTableLabel(
            field = editor,
            validityState = editorOb.validity.takeIf { editor.required },
            onClick = onDecoratorClick,
            decoratorConfig = decoratorConfig,
            onAddClick = remember(isReadonly, focusManager, onOpenInline, editor, coroutineScope) {
                {
                    // Focus is requested only for an editable field. A read-only field still
                    // opens.
                    if (!isReadonly) {
                        focusManager.focus()
                    }

                    // A host-supplied onOpenInline takes over opening, so no dialog state changes
                    // here.
                    if (onOpenInline != null) {
                        onOpenInline(editor)
                    } else {
                        // onFocusEditor runs on the Default dispatcher without being awaited.
                        // editor.focus() and opening the dialog happen at once and do not wait for
                        // it to finish.
                        coroutineScope.launch(Dispatchers.Default) {
                            onFocusEditor(editor)
                        }
                        editor.focus()
                        showInline.value = true
                    }
                }
            },
        )
        // Clicking the preview opens the same dialog as the add action. It calls
        // onEditorClickNoFocus instead of onFocusEditor and does not call editor.focus().
        JoyTablePreview(
            editor = table,
            count = preview,
            position = null,
            showUnsupportedColumns = showUnsupportedColumns,
            modifier = Modifier
                .previewFocusBorderModifier(
                    component = editor,
                    onClick = remember(isReadonly, focusManager, onOpenInline, editor, coroutineScope) {
                        {
                            if (!isReadonly) {
                                focusManager.focus()
                            }

                            if (onOpenInline != null) {
                                onOpenInline(editor)
                            } else {
                                coroutineScope.launch(Dispatchers.Default) {
                                    onEditorClickNoFocus(editor)
                                }
                                showInline.value = true
                            }
                        }
                    },
                    isFocused = showInline.value,
                    isReadonly = isReadonly,
                    shape = MaterialTheme.shapes.medium,
                    focusRequest = remember(focusManager) { focusManager::focus }
                )
                .onFocusChanged(focusManager.handler),
            id = editor.id
        )
    }

    // One scroll state is shared by the dialog list and scrollRowIntoView, so closing a row form
    // can scroll that same list.
    val scrollPositionListState = rememberScrollPositionListState(ListStateKeys.COLLECTION)
    // Setting a target on the editor triggers the effect below. Clearing it sets the value back to
    // null.
    val gotoRowTarget = editor.gotoRowTarget.watchAsState()
    // Dialog-navigation parameters set when jumping to a row.
    val navigationInitialOpen = remember { mutableStateOf(false) }
    val navigationInitialColumnId = remember { mutableStateOf<String?>(null) }
    val navigationFocusRequest = remember { mutableStateOf(false) }
    // Consume gotoRowTarget and open the matching row form. When onOpenInline is set,
    // it is invoked instead and the row form is not opened here.
    LaunchedEffect(gotoRowTarget) {
        // A null target, including the one left after clearGotoRowTarget, does nothing.
        val target = gotoRowTarget ?: return@LaunchedEffect
        if (onOpenInline != null) {
            onOpenInline(editor)
            return@LaunchedEffect
        }
        // The dialog is opened and its list reset to the top before the row is edited.
        showInline.value = true
        scrollPositionListState.scrollToItem(0)
        val entry = target.rowEntry
        val manager = target.rowManager
        // A row entry takes precedence over a row manager. If the target has neither, no row is
        // opened, but the target is still cleared.
        when {
            entry != null -> {
                navigationInitialOpen.value = true
                navigationInitialColumnId.value = target.columnId
                navigationFocusRequest.value = target.focus
                editor.edit(entry)
            }
            manager != null -> {
                navigationInitialOpen.value = true
                navigationInitialColumnId.value = target.columnId
                navigationFocusRequest.value = target.focus
                editor.edit(manager)
            }
        }
        // Clearing the target restarts this effect with null, which then returns early.
        editor.clearGotoRowTarget()
    }

    // The collection dialog exists only while showInline is true, and never when onOpenInline is
    // set.
    if (onOpenInline == null && showInline.value) {
        // Dismissing from outside the dialog calls onEditorBlur. The close action inside the
        // dialog calls onEditorBlurSubmit instead.
        val onDismiss = remember(coroutineScope, focusManager, editor) {
            {
                showInline.value = false
                coroutineScope.launch(Dispatchers.Default) {
                    onEditorBlur(editor)
                }
                focusManager.blur()
            }
        }
        Dialog(
            onDismissRequest = onDismiss,
            properties = telrirenDialogProperty
        ) {
            // Recomputed inside the dialog content, with the same rule as the outer isReadonly.
            val isReadonly = editor.disabled || mode == Mode.readonly
            val onShowFilterView = remember { { showFilterView.value = true } }
            val onDialogClose = remember(coroutineScope, focusManager, editor) {
                {
                    showInline.value = false
                    coroutineScope.launch(Dispatchers.Default) {
                        onEditorBlurSubmit(editor)
                    }
                    focusManager.blur()
                }
            }
            JoyCollectionDialogContent(
                editor = editor,
                editorOb = editorOb,
                scrollPositionListState = scrollPositionListState,
                showUnsupportedColumns = showUnsupportedColumns,
                modifier = Modifier
                    .imePadding()
                    .fillMaxSize(0.95f)
                    .clip(MaterialTheme.shapes.large)
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(8.dp),
                isReadonly = isReadonly,
                page = page,
                documentId = documentId,
                documentIdentifier = documentIdentifier,
                fileId = fileId,
                fieldPositionId = fieldPositionId,
                maxAllowedSizeMB = maxAllowedSizeMB,
                showRowNumbers = showRowNumbers,
                singleClickRowEdit = singleClickRowEdit,
                onShowFilterView = onShowFilterView,
                onUpload = onUpload,
                onDelete = onDelete,
                onCapture = onCapture,
                onFieldChange = onFieldChange,
                onBlur = onBlur,
                onFocus = onFocus,
                onDialogClose = onDialogClose,
                decoratorConfig = decoratorConfig
            )
        }
    }

    // Always composed, but it draws nothing until showFilterView is true.
    CollectionFilterDialogHost(
        show = showFilterView,
        editor = editor,
        page = page,
        documentId = documentId,
        documentIdentifier = documentIdentifier,
        fileId = fileId,
        onCapture = onCapture,
    )

    val rowState = editorOb.form
    // Keyed on the form state, so each newly opened row form starts at Pending.
    val submission = remember(rowState) { mutableStateOf<Submission>(Submission.Pending) }

    // Runs on the composition scope, not the Default dispatcher. The trailing Unit makes the
    // lambda return nothing instead of the launched Job.
    val scrollToRowOnClose = remember(coroutineScope, rowState, editorOb, scrollPositionListState) {
        {
            coroutineScope.launch {
                scrollRowIntoView(rowState, editorOb, scrollPositionListState)
            }
            Unit
        }
    }
    // The row-form dialog is only shown when onOpenInline is not set.
    if (onOpenInline == null) FormDialog(state = rowState, onDismiss = remember(submission, scrollToRowOnClose, editor) {
        {
            // Dismissing is ignored while a submit is in progress. Otherwise it always scrolls to
            // the row, whatever the origin, resets the navigation parameters and closes the form.
            if (submission.value !is Submission.Submitting) {
                scrollToRowOnClose()
                navigationInitialOpen.value = false
                navigationInitialColumnId.value = null
                navigationFocusRequest.value = false
                editor.close()
            }
        }
    }) { form ->
        // Rows currently selected in the collection.
        val selectedState = rememberScopedLive(editor.selected, editor.selected.value, EmptyCoroutineContext)
        // With three selected rows in a table titled "Orders", the title reads "Orders > 3 Rows".
        // With one or no selected rows it shows the form's row number, for example "Orders > Row
        // 5".
        val title = remember(form, selectedState.value.size) {
            if (selectedState.value.size > 1) {
                "${form.table.title} > ${selectedState.value.size} Rows"
            } else form.number.let { rowNum ->
                "${form.table.title} > Row $rowNum"
            }
        }
        // Computed once per row manager, so the path is not rebuilt for every event.
        val parentPath = remember(form.manager, editor) { form.manager.buildParentPath(editor) }
        // More than one selected row makes this a bulk edit.
        val origin = remember(selectedState.value.size, navigationInitialOpen.value) {
            // Bulk wins over navigation. A row opened by a goto-row target counts as Navigation
            // only while one or no rows are selected.
            when {
                selectedState.value.size > 1 -> Origin.Bulk
                navigationInitialOpen.value -> Origin.Navigation
                else -> Origin.User
            }
        }
        // Ids of the selected rows, carried by cell events of a bulk edit.
        val liveRowIds = produceState(initialValue = emptyList<String>(), key1 = selectedState.value) {
            // Recomputed whenever the selection changes. Until collectRowIds returns, bulk cell
            // events carry an empty id list.
            value = collectRowIds(selectedState, editor)
        }
        // Each callback wraps incoming events with toCellEvent. onBlur and onFocus are always
        // passed and do nothing when the host gave no handler. totalRows counts only the rows
        // currently displayed.
        RowForm(
            activeTitle = title,
            rowManager = form.manager,
            mode = mode,
            documentId = documentId,
            documentIdentifier = documentIdentifier,
            fileId = fileId,
            fieldPositionId = fieldPositionId,
            page = page,
            submissionState = submission.value,
            origin = origin,
            maxAllowedSizeMB = maxAllowedSizeMB,
            totalRows = form.table.rows.state.value.displaying().size,
            license = license,
            isReadonly = (editor.disabled || mode == Mode.readonly),
            isFocused = navigationFocusRequest.value,
            initialColumnId = navigationInitialColumnId.value,
            onUpload = onUpload?.let { upload ->
                remember<suspend (ComponentEvent<AbstractFileEditor>) -> List<String>>(upload, origin, liveRowIds, form, editor, parentPath, documentId, documentIdentifier, fileId, fieldPositionId) {
                    { event -> upload(event.toCellEvent(origin, form, editor, parentPath, documentId, documentIdentifier, fileId, fieldPositionId, liveRowIds)) }
                }
            },
            onDelete = onDelete?.let { delete ->
                remember(delete, origin, liveRowIds, form, editor, parentPath, documentId, documentIdentifier, fileId, fieldPositionId) {
                    { event -> delete(event.toCellEvent(origin, form, editor, parentPath, documentId, documentIdentifier, fileId, fieldPositionId, liveRowIds)) }
                }
            },
            onCapture = onCapture?.let { capture ->
                remember<suspend (ComponentEvent<AbstractCompStringEditor>) -> String>(capture, origin, liveRowIds, form, editor, parentPath, documentId, documentIdentifier, fileId, fieldPositionId) {
                    { event -> capture(event.toCellEvent(origin, form, editor, parentPath, documentId, documentIdentifier, fileId, fieldPositionId, liveRowIds)) }
                }
            },
            onFieldChange = onFieldChange?.let { change ->
                remember(change, origin, liveRowIds, form, editor, parentPath, documentId, documentIdentifier, fileId, fieldPositionId) {
                    { event -> change(event.toCellEvent(origin, form, editor, parentPath, documentId, documentIdentifier, fileId, fieldPositionId, liveRowIds)) }
                }
            },
            onBlur = remember(onBlur, origin, liveRowIds, form, editor, parentPath, documentId, documentIdentifier, fileId, fieldPositionId) {
                { cellEvent -> onBlur?.invoke(cellEvent.toCellEvent(origin, form, editor, parentPath, documentId, documentIdentifier, fileId, fieldPositionId, liveRowIds)) }
            },
            onFocus = remember(onFocus, origin, liveRowIds, form, editor, parentPath, documentId, documentIdentifier, fileId, fieldPositionId) {
                { cellEvent -> onFocus?.invoke(cellEvent.toCellEvent(origin, form, editor, parentPath, documentId, documentIdentifier, fileId, fieldPositionId, liveRowIds)) }
            },
            number = form.number,
            preview = preview,
            showUnsupportedTypes = showUnsupportedColumns,
            modifier = Modifier.fillMaxSize(0.95f),
            // Only a user-opened row is scrolled into view on close; the navigation
            // parameters are reset either way.
            onCloseRowForm = remember(origin, scrollToRowOnClose, editor) {
                {
                    // A form closed from inside scrolls the list only when the user opened it. The
                    // navigation parameters are reset either way, so the next open starts with no
                    // column or focus request.
                    if (origin == Origin.User) scrollToRowOnClose()
                    navigationInitialOpen.value = false
                    navigationInitialColumnId.value = null
                    navigationFocusRequest.value = false
                    editor.close()
                }
            },
            onSubmit = remember(coroutineScope, editor, submission) {
                {
                    // The submit runs on the Default dispatcher. It gets the submission state,
                    // which the form sees through submissionState and which blocks dismissal while
                    // Submitting.
                    coroutineScope.launch(Dispatchers.Default) {
                        submitEditor(editor, submission)
                    }
                    // Returns Unit so the callback is not typed as returning the Job.
                    Unit
                }
            },
            onPrevRow = { form.manager.prev() },
            onNextRow = { form.manager.next() },
            onAddFormAfter = remember(editor, page, onFieldChange) {
                {
                    // A null result means no row was added and no event is sent. RowCreate is sent
                    // only when onFieldChange is set.
                    editor.addFormAfter()?.let { result ->
                        onFieldChange?.invoke(
                            ComponentEvent.RowEvent.RowCreate(
                                page,
                                result.index,
                                result.row.row,
                            )
                        )
                    }
                }
            },
            decoratorConfig = decoratorConfig
        )
    }
}

/**
 * Shows the filter view for the collection in its own dialog while show is true. Dismissing and
 * closing both set show back to false.
 */
@Composable
private fun CollectionFilterDialogHost(
    show: MutableState<Boolean>,
    editor: CollectionEditor,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    onCapture: (suspend (ComponentEvent<AbstractCompStringEditor>) -> String)?,
) {
    // Nothing is composed while the flag is off, so the dialog's remembered state is dropped when
    // it closes.
    if (!show.value) return
    val onDismiss = remember(show) { { show.value = false } }
    Dialog(onDismissRequest = onDismiss, properties = telrirenDialogProperty) {
        val id = editor.id
        val filters = editor.filters
        val modifier = Modifier.fillMaxWidth()
        // Capture is offered to the filter view only when the host supplied onCapture.
        val onCaptureCallback = if (onCapture == null) {
            null
        } else {
            // The TableSchema passed by the filter view is turned into a capture event together
            // with the page and document ids. The result of onCapture is returned to the view.
            remember<suspend (TableSchema) -> String>(page, documentId, documentIdentifier, fileId, onCapture) {
                { filterEvent -> onCapture(filterEvent.captureFilterEvent(page, documentId, documentIdentifier, fileId)) }
            }
        }
        // Closing from inside the view has the same effect as dismissing the dialog.
        val onClose = remember(show) { { show.value = false } }
        CollectionFilterView(id, filters, modifier, onCaptureCallback, onClose)
    }
}

/**
 * Returns cell events as they are; any other event is wrapped in a cell event carrying
 * the row, table and document context. A bulk edit carries the ids of all selected rows,
 * otherwise the id of the open row.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : ComponentEditor> ComponentEvent<out T>.toCellEvent(
    origin: Origin, form: RowEntry, editor: CollectionEditor,
    parentPath: String?, documentId: String, documentIdentifier: String,
    fileId: String, fieldPositionId: String, liveRowIds: State<List<String>>
): CellEvent<T> = when (this) {
    is CellEvent<*> -> this as CellEvent<T>
    else -> CellEvent(
        source, page,
        if (origin == Origin.Bulk) liveRowIds.value else listOf(form.manager.row.id),
        form.table.component.identifier,
        parentPath, documentId, documentIdentifier,
        editor.id, editor.identifier,
        fileId = fileId,
        fieldPositionId = fieldPositionId,
        target = target,
        attachments = (this as? ComponentEvent.FieldEvent<*>)?.attachments,
    )
}
