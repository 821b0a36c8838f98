/*
 * Builds the edit screen for one table row: a header with navigation, a scrolling list with one
 * input per visible column, and, unless read-only, a status line with a submit button. RowForm
 * watches the table's state to pick the columns and keeps one FocusRequester per column id. On
 * entry it scrolls to the asked column and focuses that column's input. Each RowFormField looks up
 * its cell editor in the RowManager and draws a label and a JoyTableCell. It also wraps the cell's
 * callbacks, so uploads, deletes, captures and change, focus and blur events reach the caller as
 * field events built from the document and page values passed down.
 */
package telriren.table.rowForm

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.ComponentEvent
import telriren.DecoratorConfig
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.editors.collection.RowManager
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.Origin
import telriren.editors.utils.Submission
import telriren.table.Column
import telriren.table.full.JoyTableCell
import telriren.table.full.visualsOf
import telriren.tooling.JoyFieldLabel
import telriren.tools.visibility.Visibility
import telriren.unknown.UnknownColumn
import telriren.utils.Attachment

/**
 * The edit screen of one row: the header (position among [totalRows], previous, next, add after,
 * close), one input per column of [rowManager]'s row, and the submit action. In a bulk edit
 * ([origin] Bulk) the table writes each change to every selected row. Field events are sent as
 * field events of the cells; the caller turns them into cell events.
 */
@Composable
fun RowForm(
    activeTitle: String,
    rowManager: RowManager,
    mode: Mode,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    page: Page,
    submissionState: Submission,
    origin: Origin,
    maxAllowedSizeMB: Int?,
    totalRows: Int,
    license: License,
    isReadonly: Boolean,
    isFocused: Boolean,
    initialColumnId: String?,
    onUpload: (suspend (ComponentEvent<AbstractFileEditor>) -> List<String>)?,
    onDelete: ((ComponentEvent<AbstractFileEditor>) -> Unit)?,
    onCapture: (suspend (ComponentEvent<AbstractCompStringEditor>) -> String)?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    number: Int,
    preview: Int,
    showUnsupportedTypes: Boolean,
    modifier: Modifier = Modifier,
    onCloseRowForm: () -> Unit,
    onSubmit: () -> Unit,
    onPrevRow: () -> Unit,
    onNextRow: () -> Unit,
    onAddFormAfter: () -> Unit,
    decoratorConfig: DecoratorConfig,
) {
    val tableState = rowManager.table.state.watchAsState()
    val columns = remember(tableState.columns, showUnsupportedTypes) {
        // Hidden columns are dropped, and UnknownColumn entries too unless showUnsupportedTypes is
        // set. The list is rebuilt only when the columns or that flag change, and its order gives
        // the item indexes used for scrolling.
        tableState.columns.filter { !it.hidden && (showUnsupportedTypes || it !is UnknownColumn) }
    }
    // The form is read-only when the caller says so or the mode is readonly. In that case the
    // submit row is left out and the initial focus is skipped.
    val readonly = isReadonly || mode == Mode.readonly
    val listState = rememberLazyListState()
    // One requester per column id, kept across recompositions for the same RowManager; a new
    // RowManager starts with an empty map.
    val requesters = remember(rowManager) { HashMap<String, FocusRequester>() }

    // The asked column is scrolled into view, then its input takes the focus.
    LaunchedEffect(rowManager, isFocused, initialColumnId) {
        val columnId = initialColumnId ?: return@LaunchedEffect
        val index = columns.indexOfFirst { it.id == columnId }
        // Nothing happens when no initial column is given or the column is not among the visible
        // ones; a hidden column's id gives -1 here.
        if (index < 0) return@LaunchedEffect
        // Scrolling comes before the focus checks, so a found column is brought into view even in
        // a read-only or unfocused form.
        listState.scrollToItem(index)
        if (!isFocused || readonly) return@LaunchedEffect
        // Waits one frame so the item just scrolled to is composed and its requester attached
        // before focus is asked for. requestFocus can throw when no node holds the requester, and
        // runCatching keeps that from ending the effect.
        withFrameNanos { }
        runCatching { requesters[columnId]?.requestFocus() }
        // The editor's own focus() is called as well, whether or not the requester call succeeded.
        rowManager.find(columnId)?.focus()
    }

    Column(modifier = modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The header gets totalRows as its last index and number as its current index, along with
        // the read-only flag and submission state.
        RowFormHeader(
            title = activeTitle,
            modifier = Modifier,
            lastIndex = totalRows,
            currentIndex = number,
            origin = origin,
            submission = submissionState,
            readonly = readonly,
            onClose = onCloseRowForm,
            onPrev = onPrevRow,
            onNext = onNextRow,
            onAdd = onAddFormAfter,
        )
        // The list takes the remaining height (weight 1), so the header stays above it and the
        // submit row below it. Each item's editor is looked up once per RowManager and column id.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("row-form-${rowManager.row.id}"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keyed by row and column, so moving to another row composes fresh inputs.
            items(columns, key = { "${rowManager.row.id}-${it.id}" }) { column ->
                RowFormField(
                    column = column,
                    cell = remember(rowManager, column.id) { rowManager.find(column.id) },
                    requester = requesters.getOrPut(column.id) { FocusRequester() },
                    readonly = readonly,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionId = fieldPositionId,
                    maxAllowedSizeMB = maxAllowedSizeMB,
                    onUpload = onUpload,
                    onDelete = onDelete,
                    onCapture = onCapture,
                    onFieldChange = onFieldChange,
                    onBlur = onBlur,
                    onFocus = onFocus,
                    decoratorConfig = decoratorConfig,
                )
            }
        }
        // The submit row is composed only when the form is editable.
        if (!readonly) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A failed submission lists each message on its own line in the error colour, and
                // Submitted shows a plain note. Any other state shows no text.
                when (submissionState) {
                    is Submission.Failed -> Text(
                        text = submissionState.messages.joinToString("\n"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f).testTag("row-form-errors"),
                    )
                    Submission.Submitted -> Text(
                        text = "Submitted",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    else -> {}
                }
                // While the state is Submitting, a spinner shows and the button below is disabled,
                // so a second submit can't start until the state changes.
                if (submissionState is Submission.Submitting) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
                // The click goes straight to onSubmit; the form makes no checks of its own first.
                Button(
                    onClick = onSubmit,
                    enabled = submissionState !is Submission.Submitting,
                    modifier = Modifier.testTag("row-form-submit"),
                ) {
                    Text("Submit")
                }
            }
        }
    }
}

/** One input of the row form: the column's label over the cell's own input. */
@Composable
private fun RowFormField(
    column: Column,
    cell: ComponentEditor?,
    requester: FocusRequester,
    readonly: Boolean,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    maxAllowedSizeMB: Int?,
    onUpload: (suspend (ComponentEvent<AbstractFileEditor>) -> List<String>)?,
    onDelete: ((ComponentEvent<AbstractFileEditor>) -> Unit)?,
    onCapture: (suspend (ComponentEvent<AbstractCompStringEditor>) -> String)?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    decoratorConfig: DecoratorConfig,
) {
    // When the row has no editor for this column, state is null. The field is still drawn,
    // labelled with the column id and title and with no validity.
    val state = cell?.state?.watchAsState()
    // A hidden cell has no input in the form.
    if (state?.visibility == Visibility.Hidden) return
    // The wrappers below read these delegates when they are called, so they reach the most recent
    // handlers passed in.
    val change by rememberUpdatedState(onFieldChange)
    val blur by rememberUpdatedState(onBlur)
    val focus by rememberUpdatedState(onFocus)

    // The field events of this cell; the caller adds the row and table.
    fun <E : ComponentEditor> eventOf(editor: E): ComponentEvent.FieldEvent<E> = ComponentEvent.FieldEvent(
        source = editor,
        page = page,
        id = documentId,
        identifier = documentIdentifier,
        fileId = fileId,
        fieldPositionId = fieldPositionId,
    )

    // A cell may be a file editor, a text editor, or neither. Upload and delete are built only for
    // a file editor with a handler, and capture only for a text editor with one; otherwise each is
    // null.
    val file = cell as? AbstractFileEditor
    val text = cell as? AbstractCompStringEditor
    val upload: (suspend () -> List<String>)? =
        if (file != null && onUpload != null) suspend { onUpload(eventOf(file)) } else null
    // Delete sends a copy of the field event carrying the attachments being removed, so removing
    // two images sends one event listing both.
    val delete: ((List<Attachment>) -> Unit)? =
        if (file != null && onDelete != null) { items -> onDelete(eventOf(file).copy(attachments = items)) } else null
    val capture: (suspend () -> String?)? =
        if (text != null && onCapture != null) suspend { onCapture(eventOf(text)) } else null

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The label uses the cell's id when there is a cell, else the column id. Validity is shown
        // only for required columns.
        JoyFieldLabel(
            id = cell?.id ?: column.id,
            title = column.title,
            validity = state?.validity?.takeIf { column.required },
            hasTrailingIcon = false,
            decorators = cell?.decorators?.watchAsState(),
            visibleLimitInFields = decoratorConfig.visibleLimitInFields,
        )
        // visualsOf gets no field position here, so only the column's own visuals apply. The
        // focusRequester modifier binds this input to the map entry that the focus effect above
        // calls.
        JoyTableCell(
            editor = cell,
            testTag = "row-form-cell-${column.id}",
            readonly = readonly,
            visuals = visualsOf(null, column),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small)
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .focusRequester(requester),
            maxAllowedSizeMB = maxAllowedSizeMB,
            onUpload = upload,
            onDelete = delete,
            onCapture = capture,
            onFieldChange = if (cell == null) null else fun() { change?.invoke(eventOf(cell)) },
            onBlur = if (cell == null) null else fun() { blur?.invoke(eventOf(cell)) },
            onFocus = if (cell == null) null else fun() { focus?.invoke(eventOf(cell)) },
        )
    }
}
