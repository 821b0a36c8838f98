/*
 * Renders a table field in a form and funnels every way of opening it into one path: the label's
 * add action, a click on the preview and a go-to-row request from the editor each end in the
 * host's onOpenTableFullscreen when given, or else in the local table dialog controlled by
 * showInline. The editor's watched state drives what is shown, and the row form appears whenever
 * that state carries a form. Closing the form clears the three navigation flags before calling
 * editor.close. Each event raised inside the row form is rewrapped by toTableCellEvent, so the
 * host learns which table and which rows it concerns. When the host supplies
 * onOpenTableFullscreen, none of the three dialogs here is composed.
 */
package telriren.table

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cinematic.watchAsState
import kotlinx.coroutines.launch
import telriren.ComponentEvent
import telriren.ComponentEvent.CellEvent
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.FieldPosition
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.Signal
import telriren.collection.captureFilterEvent
import telriren.collection.telrirenDialogProperty
import telriren.components.filter.TableFilterView
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.rememberFocusManager
import telriren.table.full.tabular.JoyTableDialogContent
import telriren.table.preview.JoyTablePreview
import telriren.table.rowForm.RowForm
import telriren.table.tools.ListStateKeys
import telriren.table.tools.rememberScrollPositionListState
import telriren.tooling.JoyComponent
import telriren.tooling.JoyTableLabel
import telriren.tools.visibility.Visibility
import telriren.utils.FormDialog
import telriren.utils.previewFocusBorderModifier

/**
 * A table field: its label (the add action appends a row and opens it), a preview of the first
 * [preview] rows, and the full table. A click on the preview opens the full table: through
 * [onOpenTableFullscreen] when given (the form shows it inline), else in a dialog here, with the
 * row form and the filters in dialogs of their own. Cell and row events go to [onFieldChange],
 * [onFocus] and [onBlur]; the field's own focus and blur go to [onChange].
 */
@Composable
fun JoyTableComponent(
    modifier: Modifier = Modifier,
    component: TableEditor,
    mode: Mode,
    preview: Int,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPosition: FieldPosition?,
    page: Page,
    showUnsupportedColumns: Boolean,
    maxAllowedSizeInMB: Int? = null,
    showRowNumbers: Boolean,
    license: License,
    singleClickRowEdit: Boolean,
    onUpload: (suspend (ComponentEvent<out AbstractFileEditor>) -> List<String?>?)? = null,
    onDelete: ((ComponentEvent<out AbstractFileEditor>) -> Unit)? = null,
    onCapture: (suspend (ComponentEvent<out AbstractCompStringEditor>) -> String?)? = null,
    onChange: (Signal<out Any>) -> Unit,
    onFieldChange: ((ComponentEvent<*>) -> Unit)? = null,
    onBlur: ((ComponentEvent<*>) -> Unit)? = null,
    onFocus: ((ComponentEvent<*>) -> Unit)? = null,
    decoratorClick: ((Decorator) -> Unit)? = null,
    onOpenTableFullscreen: ((TableEditor) -> Unit)? = null,
    decoratorConfig: DecoratorConfig,
) {
    val editor = component
    // True while the local table dialog is up; it also drives the preview's focused border. It is
    // only ever set when onOpenTableFullscreen is null, because both openTable and the goto effect
    // hand the request to the host before reaching it otherwise.
    val showInline = remember { mutableStateOf(false) }
    // Set by the table dialog's filter button through onShowFilters, and cleared only by the
    // filter dialog's dismissal.
    val showFilterView = remember { mutableStateOf(false) }
    // Used only to run editor.submit from the row form. The scope belongs to this composable, so a
    // pending submit is cancelled if the field leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Read-only still lets the table and the row form open for viewing.
    val isReadonly = editor.disabled || mode == Mode.readonly
    // Visibility, validity, the column list and the open row form are all read from this snapshot,
    // so any editor state change recomposes the field.
    val tableState = editor.state.watchAsState()
    // Reports the field's own focus and blur through onChange. focus() is called before the table
    // opens on an editable field, and blur() after the local dialog closes.
    val focusManager = rememberFocusManager(isReadonly, onSignal = onChange)
    // A missing field position becomes the empty string in every cell event built here.
    val fieldPositionId = fieldPosition?.id ?: ""
    // Read through an updated state because the remembered add lambdas are not keyed on
    // onFieldChange; without this they would keep calling the first callback they captured.
    val currentOnFieldChange by rememberUpdatedState(onFieldChange)

    // Opens the full table: inline in the form when it asks for it, else in the dialog below.
    val openTable = remember(onOpenTableFullscreen, editor) {
        {
            // With a host callback only the editor is handed over and nothing here changes;
            // otherwise flipping the flag composes the dialog further down.
            if (onOpenTableFullscreen != null) onOpenTableFullscreen(editor) else showInline.value = true
        }
    }

    // Only Visibility.Hidden hides the label and the preview. The dialogs are outside this block,
    // so an open dialog is not removed by it.
    JoyComponent(isVisible = tableState.visibility != Visibility.Hidden, modifier = modifier) {
        // Validity is passed only for a required table; an optional table gets null.
        JoyTableLabel(
            field = editor,
            validityState = tableState.validity.takeIf { editor.required },
            onClick = decoratorClick,
            decoratorConfig = decoratorConfig,
            onAddClick = remember(isReadonly, focusManager, editor, page, openTable) {
                {
                    // Adding a row reports it and opens it in the row form; read-only only opens
                    // the table.
                    if (!isReadonly) {
                        focusManager.focus()
                        // append returns null when no row was added, and then no event is sent and
                        // no form opens. Otherwise the create event carries the new row's
                        // position, which is looked up after the append.
                        editor.rows.append(Origin.User)?.let { added ->
                            currentOnFieldChange?.invoke(
                                ComponentEvent.RowEvent.RowCreate(page, editor.rows.position(added.row.id), added.row)
                            )
                            // The event goes out first, then the new row is opened for editing;
                            // the table itself is opened next in either case.
                            editor.edit(added)
                        }
                    }
                    openTable()
                }
            },
        )
        JoyTablePreview(
            editor = editor,
            count = preview,
            position = fieldPosition,
            showUnsupportedColumns = showUnsupportedColumns,
            modifier = Modifier
                .previewFocusBorderModifier(
                    component = editor,
                    onClick = remember(isReadonly, focusManager, openTable) {
                        {
                            // An editable field takes focus before it opens; a read-only one opens
                            // without any focus change.
                            if (!isReadonly) focusManager.focus()
                            openTable()
                        }
                    },
                    isFocused = showInline.value,
                    isReadonly = isReadonly,
                    shape = MaterialTheme.shapes.medium,
                    focusRequest = remember(focusManager) { focusManager::focus },
                )
                .onFocusChanged(focusManager.handler),
            id = editor.id,
        )
    }

    // Created here rather than inside the dialog, so the goto effect below can scroll the same
    // list state that the dialog later shows.
    val scrollState = rememberScrollPositionListState(ListStateKeys.TABLE, editor.id)
    // A row asked for by the host: the inline table handles it when there is one; here the dialog
    // opens, scrolls to the row and opens its row form when asked.
    val gotoRowTarget = editor.gotoRowTarget.watchAsState()
    // The three navigation values are set only by a goto request that opens a row form. They make
    // the form use Origin.Navigation, start at the target column and take focus. Every way of
    // closing the form resets all three.
    val navigationOpen = remember { mutableStateOf(false) }
    val navigationColumnId = remember { mutableStateOf<String?>(null) }
    val navigationFocus = remember { mutableStateOf(false) }
    // Keyed on the target, so each new request runs once. A null target, meaning nothing is
    // pending, returns at once.
    LaunchedEffect(gotoRowTarget) {
        val target = gotoRowTarget ?: return@LaunchedEffect
        // A host table gets the request handed over whole. The target is not cleared on this path.
        if (onOpenTableFullscreen != null) {
            onOpenTableFullscreen(editor)
            return@LaunchedEffect
        }
        showInline.value = true
        // A negative row index scrolls to the top instead; for example, rowIndex -1 leads to
        // scrollToItem(0).
        if (target.rowIndex >= 0) {
            // Both scroll calls suspend until they finish, so the row form below opens only after
            // the list has reached the row.
            if (target.animate) scrollState.animateScrollToItem(target.rowIndex)
            else scrollState.scrollToItem(target.rowIndex)
        } else {
            scrollState.scrollToItem(0)
        }
        val manager = target.rowManager
        // The form opens only when the target asks for it and carries a manager. The flags are set
        // before edit, so the form's first composition already sees the navigation origin, the
        // column and the focus.
        if (target.openRowForm && manager != null) {
            navigationOpen.value = true
            navigationColumnId.value = target.columnId
            navigationFocus.value = target.focus
            editor.edit(manager)
        }
        // Cleared after all the steps, whether or not a form was opened.
        editor.clearGotoRowTarget()
    }

    if (onOpenTableFullscreen == null && showInline.value) {
        // Closing also clears the selection and blurs the field, so the next opening starts with
        // no rows selected.
        val onClose = remember(focusManager, editor) {
            {
                showInline.value = false
                editor.unselectAll()
                focusManager.blur()
            }
        }
        Dialog(onDismissRequest = onClose, properties = telrirenDialogProperty) {
            JoyTableDialogContent(
                modifier = Modifier
                    .imePadding()
                    .fillMaxSize(0.95f)
                    .clip(MaterialTheme.shapes.large)
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(8.dp),
                tableEditor = editor,
                position = fieldPosition,
                scrollState = scrollState,
                showUnsupportedColumns = showUnsupportedColumns,
                showRowNumbers = showRowNumbers,
                disabled = isReadonly,
                maxAllowedSizeMB = maxAllowedSizeInMB,
                page = page,
                documentId = documentId,
                documentIdentifier = documentIdentifier,
                fileId = fileId,
                allowSingleClickEdit = singleClickRowEdit,
                onShowFilters = { showFilterView.value = true },
                onUpload = onUpload,
                onTakePicture = onCapture,
                onChange = onFieldChange,
                onBlur = onBlur,
                onFocus = onFocus,
                decoratorConfig = decoratorConfig,
                onClose = onClose,
                onDelete = onDelete,
            )
        }
    }

    // Reachable only from the local table dialog, since that is the only place here that sets
    // showFilterView through onShowFilters.
    if (onOpenTableFullscreen == null && showFilterView.value) {
        val onCloseFilters = remember(showFilterView) { { showFilterView.value = false } }
        Dialog(onDismissRequest = onCloseFilters, properties = telrirenDialogProperty) {
            // A barcode typed into a filter is captured through the host with an event of its own.
            val onScan = onCapture?.let { capture ->
                val f: suspend TableSchema.() -> String = {
                    capture(captureFilterEvent(page, documentId, documentIdentifier, fileId)) ?: ""
                }
                f
            }
            // The filter state is watched here so the view recomposes as filters change. onScan is
            // null when the host gave no capture callback.
            TableFilterView(
                id = editor.id,
                filters = editor.filters,
                position = fieldPosition,
                tableFilterState = editor.filters.state.watchAsState(),
                modifier = Modifier.fillMaxWidth(),
                onCapture = onScan,
                onClose = onCloseFilters,
            )
        }
    }

    // The row form, while a row is open; inline in the form when the table is shown there.
    val form = tableState.form
    // Recreated as Pending whenever a different form opens, so the result of one row's submit does
    // not carry over to the next row.
    val submission = remember(form) { mutableStateOf<Submission>(Submission.Pending) }
    // The row form is composed here only when there is no host callback.
    if (onOpenTableFullscreen == null) FormDialog(state = form, onDismiss = {
        // Dismissal waits while a submit is running.
        if (submission.value !is Submission.Submitting) {
            // This is the same reset as the form's own close action: the flags are cleared first,
            // then editor.close is called.
            navigationOpen.value = false
            navigationColumnId.value = null
            navigationFocus.value = false
            editor.close()
        }
    }) { row ->
        val selected = editor.selectedRowIds.watchAsState()
        // Number and totalRows both follow this displayed list rather than every row of the table.
        val displayed = editor.rows.state.watchAsState().displaying()
        // A row at index 2 is number 3; a row missing from the displayed list gets -1 + 1 = 0.
        val number = displayed.indexOf(row) + 1
        // A bulk edit: several rows selected, the open one among them (the table then writes each
        // change to all of them).
        val isBulk = selected.size > 1 && row.row.id in selected
        // Bulk wins over navigation. For example, with three rows selected and the open row among
        // them, a form opened by a goto request still edits as Origin.Bulk.
        val origin = when {
            isBulk -> Origin.Bulk
            navigationOpen.value -> Origin.Navigation
            else -> Origin.User
        }
        // For a table titled Tasks, three selected rows give "Edit Tasks 3 Rows", and the second
        // displayed row alone gives "Edit Tasks Row 2".
        val title = if (isBulk) "Edit ${editor.title} ${selected.size} Rows" else "Edit ${editor.title} Row $number"
        // Every event from the form names these ids, so in a bulk edit the host hears of a change
        // for every selected row.
        val rowIds = if (isBulk) selected else listOf(row.row.id)

        // Binds toTableCellEvent to this table, its rows and the document ids, so each wrapper
        // below needs only the event.
        fun <T : ComponentEditor> ComponentEvent<out T>.toCellEvent(): CellEvent<T> =
            toTableCellEvent(editor, rowIds, documentId, documentIdentifier, fileId, fieldPositionId)

        // The host's upload result loses its null entries, and a null list becomes an empty one.
        val onRowUpload = onUpload?.let { upload ->
            val f: suspend (ComponentEvent<AbstractFileEditor>) -> List<String> = { event -> upload(event.toCellEvent()).orEmpty().filterNotNull() }
            f
        }
        // A null capture result becomes the empty string required by the row form's callback type.
        val onRowCapture = onCapture?.let { capture ->
            val f: suspend (ComponentEvent<AbstractCompStringEditor>) -> String = { event -> capture(event.toCellEvent()) ?: "" }
            f
        }
        // Each wrapper is built only when the host gave the matching callback, so the row form
        // receives null for any callback the host left out.
        val onRowDelete = if (onDelete == null) null else fun(event: ComponentEvent<AbstractFileEditor>) {
            onDelete(event.toCellEvent())
        }
        val onRowChange = if (onFieldChange == null) null else fun(event: ComponentEvent<*>) {
            onFieldChange(event.toCellEvent())
        }
        val onRowBlur = if (onBlur == null) null else fun(event: ComponentEvent<*>) { onBlur(event.toCellEvent()) }
        val onRowFocus = if (onFocus == null) null else fun(event: ComponentEvent<*>) { onFocus(event.toCellEvent()) }

        // submissionState is read from the remembered state, so the form recomposes as a submit
        // moves from Submitting to its result.
        RowForm(
            activeTitle = title,
            rowManager = row,
            mode = mode,
            documentId = documentId,
            documentIdentifier = documentIdentifier,
            fileId = fileId,
            fieldPositionId = fieldPositionId,
            page = page,
            submissionState = submission.value,
            origin = origin,
            maxAllowedSizeMB = maxAllowedSizeInMB,
            totalRows = displayed.size,
            license = license,
            isReadonly = isReadonly,
            isFocused = navigationFocus.value,
            initialColumnId = navigationColumnId.value,
            onUpload = onRowUpload,
            onDelete = onRowDelete,
            onCapture = onRowCapture,
            onFieldChange = onRowChange,
            onBlur = onRowBlur,
            onFocus = onRowFocus,
            number = number,
            preview = preview,
            showUnsupportedTypes = showUnsupportedColumns,
            modifier = Modifier.fillMaxSize().testTag("comp-row-form-${editor.id}"),
            onCloseRowForm = {
                navigationOpen.value = false
                navigationColumnId.value = null
                navigationFocus.value = false
                editor.close()
            },
            onSubmit = {
                coroutineScope.launch {
                    // Set before the call, so dismissal is held off while the submit runs. The
                    // value returned by submit then replaces it.
                    submission.value = Submission.Submitting
                    submission.value = editor.submit()
                }
            },
            onPrevRow = { row.prev() },
            onNextRow = { row.next() },
            onAddFormAfter = {
                editor.rows.appendAfter(row.row.id, Origin.User)?.let { added ->
                    currentOnFieldChange?.invoke(
                        ComponentEvent.RowEvent.RowCreate(page, editor.rows.position(added.row.id), added.row)
                    )
                    // The row added directly after the open one is reported first and then opened,
                    // replacing the current row in the form.
                    editor.edit(added)
                }
            },
            decoratorConfig = decoratorConfig,
        )
    }
}

/**
 * Cell events pass as they are; any other event of a cell becomes a cell event of [table] for
 * [rowIds] (the open row, or every selected row in a bulk edit).
 */
@Suppress("UNCHECKED_CAST")
internal fun <T : ComponentEditor> ComponentEvent<out T>.toTableCellEvent(
    table: TableEditor,
    rowIds: List<String>,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
): CellEvent<T> = when (this) {
    is CellEvent<*> -> this as CellEvent<T>
    else -> CellEvent(
        source, page, rowIds, null, null, documentId, documentIdentifier,
        table.id, table.identifier,
        fileId = fileId,
        fieldPositionId = fieldPositionId,
        target = target,
        attachments = (this as? ComponentEvent.FieldEvent<*>)?.attachments,
    )
}
