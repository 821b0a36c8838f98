package telriren.form

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cinematic.rememberLive

import telriren.ComponentEvent
import telriren.DecoratorConfig
import telriren.Mode
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.table.full.tabular.JoyTableDialogContent
import telriren.table.rowForm.RowForm
import telriren.tooling.rememberScopedLive

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Body for a Table component opened inside [Form].
 *
 * Renders the per-row [RowForm] while a row is being edited ([TableEditor] state has a
 * form), otherwise the full table via [JoyTableDialogContent].
 *
 * All state that drives this section (submission, focus flags, the goto-row scroll
 * position, etc.) is owned by the caller and passed in.
 */
@Composable
internal fun FormInlineTableContent(
    ctx: FormContext,
    table: TableEditor,
    rootModifier: Modifier,
    scrollState: LazyListState,
    submission: Submission,
    setSubmission: (Submission) -> Unit,
    openedViaNavigation: Boolean,
    setOpenedViaNavigation: (Boolean) -> Unit,
    columnIdToOpen: String?,
    setColumnIdToOpen: (String?) -> Unit,
    rowFormFocus: Boolean,
    setRowFormFocus: (Boolean) -> Unit,
    onClose: () -> Unit,
    onShowFilters: () -> Unit,
    decoratorConfig: DecoratorConfig,
) {
    // ──────────────────────────────────────────────────────────
    // Drive the goto-row navigation request the table editor publishes.
    // Forward it to the items list, optionally wait for the target to settle
    // before focusing, then auto-open the RowForm when the target asks for it.
    // ──────────────────────────────────────────────────────────
    val gotoRowTarget = rememberLive(table.gotoRowTarget)
    LaunchedEffect(gotoRowTarget) {
        // The effect is keyed on the target, so each newly published request restarts this block
        // and cancels any scroll still running. A null target means nothing is requested.
        val target = gotoRowTarget ?: return@LaunchedEffect
        if (target.rowIndex >= 0) {
            if (target.animate) scrollState.animateScrollToItem(target.rowIndex)
            else scrollState.scrollToItem(target.rowIndex)
            // The pause is taken only when focus is requested. Without focus, the row form can
            // open as soon as the scroll ends.
            if (target.focus) delay(100)
        } else {
            // A negative rowIndex scrolls back to the top instead of to a row.
            scrollState.scrollToItem(0)
        }

        val selectedRow = target.rowManager
        // Both exit paths clear the target, so each request is handled only once. A request
        // without openRowForm, or without a row manager, only scrolls.
        if (!target.openRowForm || selectedRow == null) {
            table.clearGotoRowTarget()
            return@LaunchedEffect
        }

        // These flags are set before edit() so that the RowForm's first composition already sees
        // the Navigation origin, the requested focus and the target column. The yield() suspends
        // once between those writes and opening the form.
        setOpenedViaNavigation(true)
        setRowFormFocus(target.focus)
        setColumnIdToOpen(target.columnId)
        yield()
        table.edit(selectedRow)
        table.clearGotoRowTarget()
    }

    // Subscribe to the table state (active row form) and the rows state.
    val tableLive = table.state
    // The current value seeds the subscription, so the first composition already has the table
    // state.
    val openTable by rememberScopedLive(tableLive, tableLive.value, EmptyCoroutineContext)
    val rowsLive = table.rows.state
    val rows by rememberScopedLive(rowsLive, rowsLive.value, EmptyCoroutineContext)

    val form = openTable.form
    val position = ctx.fieldPositionMap[table.component.id]

    // rowPosition used by the header label.
    // Derived inside remember so it recomputes only when rows or the active
    // row id change, rather than on every recomposition.
    val snapshotRows = rows.displaying()
    val activeRowId = form?.row?.id
    val rowPosition = remember(snapshotRows, activeRowId) {
        // This gives a 1-based position: an active row at index 2 of the displayed rows yields 3.
        // A row that is not displayed, or no open form, yields 0.
        snapshotRows.indexOfFirst { it.row.id == activeRowId } + 1
    }
    val selectedRowsLive = table.selectedRowIds
    val selectedRows by rememberScopedLive(selectedRowsLive, selectedRowsLive.value, EmptyCoroutineContext)
    // Use derivedStateOf so this only triggers recomposition when size crosses
    // the > 1 threshold, not on every single row selection change.
    val isMultiSelected by remember {
        derivedStateOf { selectedRows.size > 1 }
    }

    // Where the row-form edit originated: a multi-row bulk edit, a navigation
    // request or a plain user action.
    val origin = remember(isMultiSelected, openedViaNavigation) {
        // Bulk takes precedence over Navigation whenever more than one row is selected.
        when {
            isMultiSelected -> Origin.Bulk
            openedViaNavigation -> Origin.Navigation
            else -> Origin.User
        }
    }

    if (form != null) {
        // Form mode — per-row edit screen via RowForm.
        val rowFormTitle = remember(form, isMultiSelected, rowPosition, selectedRows.size) {
            if (isMultiSelected) "Edit ${table.title} ${selectedRows.size}  Rows" else "Edit ${table.title} Row $rowPosition"
        }
        // The field position id is an empty string when the component has no recorded position.
        val fieldPositionId = position?.id ?: ""
        val mode = ctx.mode
        val documentId = ctx.documentId
        val documentIdentifier = ctx.documentIdentifier
        val fileId = ctx.fileId
        val page = ctx.page
        val maxAllowedSizeMB = ctx.maxAllowedSizeMB
        val license = ctx.license
        // Editing is disabled when the table itself is disabled or the document is read-only.
        val disabled = table.disabled || ctx.mode == Mode.readonly

        /**
         * Passes a [ComponentEvent.CellEvent] through unchanged; any other event is turned
         * into a CellEvent for the edited row (or all selected rows in a bulk edit).
         */
        fun <E : ComponentEditor> ComponentEvent<out E>.toCellEvent(): ComponentEvent.CellEvent<E> {
            return if (this is ComponentEvent.CellEvent<*>) {
                @Suppress("UNCHECKED_CAST")
                this as ComponentEvent.CellEvent<E>
            } else {
                // The field position id defaults to an empty string when there is no position.
                ComponentEvent.CellEvent(
                    this.source,
                    ctx.page,
                    if (isMultiSelected) selectedRows.toList() else listOf(form.row.id),
                    null,
                    null,
                    ctx.documentId,
                    ctx.documentIdentifier,
                    table.id,
                    table.identifier,
                    fileId = ctx.fileId,
                    fieldPositionId = position?.id ?: "",
                    target = this.target,
                    attachments = (this as? ComponentEvent.FieldEvent<*>)?.attachments,
                )
            }
        }

        // Wrap each user dispatcher so the handlers receive CellEvents for the
        // edited row(s).
        val onUpload: (suspend (ComponentEvent<out AbstractFileEditor>) -> List<String>)? =
            ctx.onUpload?.let { dispatch ->
                { e -> dispatch(e.toCellEvent()).orEmpty().filterNotNull() }
            }
        // As with onUpload, a missing handler stays null instead of becoming a wrapper around
        // nothing.
        val onTakePicture: (suspend (ComponentEvent<out AbstractCompStringEditor>) -> String)? =
            ctx.onCapture?.let {
                { e -> ctx.onCapture(e.toCellEvent()) ?: "" }
            }
        val onChange = ctx.onFieldChange?.let {
            { e: ComponentEvent<out ComponentEditor> ->
                ctx.onFieldChange(e.toCellEvent())
            }
        }
        val onBlur = ctx.onBlur?.let {
            { e: ComponentEvent<out ComponentEditor> ->
                ctx.onBlur(e.toCellEvent())
            }
        }
        val onFocus = ctx.onFocus?.let {
            { e: ComponentEvent<out ComponentEditor> ->
                ctx.onFocus(e.toCellEvent())
            }
        }

        // Resetting the navigation flag and column stops the next user-opened row form from
        // reporting a Navigation origin or opening a stale column. close() clears the form, so
        // table mode renders again.
        val onCloseRowForm: () -> Unit = {
            setOpenedViaNavigation(false)
            setColumnIdToOpen(null)
            table.close()
        }
        // Submission runs in ctx.scope on Dispatchers.Default, off the main thread, rather than in
        // a scope tied to this composition.
        val onSubmit: () -> Unit = {
            ctx.scope.launch(Dispatchers.Default) { submitTable(table, setSubmission) }
        }
        val onPrev: () -> Unit = { form.prev() }
        val onNext: () -> Unit = { form.next() }
        // If appendAfter returns null, nothing is reported and the form stays on the current row.
        val onRowAdd: () -> Unit = {
            // Append a row after the current one, report its creation and move to it.
            table.rows.appendAfter(form.row.id)?.let { newRow ->
                val event = ComponentEvent.RowEvent.RowCreate(
                    ctx.page,
                    table.rows.position(newRow.row.id),
                    newRow.row,
                )
                // The row-create event is sent as is, without toCellEvent. Its position is read
                // after the insertion, and it is reported before the form moves on.
                ctx.onFieldChange?.invoke(event)
                table.edit(newRow)
            }
        }
        val showUnsupportedColumns = ctx.showUnsupportedColumns
        RowForm(
            activeTitle = rowFormTitle,
            rowManager = form,
            mode = mode,
            documentId = documentId,
            documentIdentifier = documentIdentifier,
            fileId = fileId,
            fieldPositionId = fieldPositionId,
            page = page,
            submissionState = submission,
            origin = origin,
            maxAllowedSizeMB = maxAllowedSizeMB,
            totalRows = snapshotRows.size,
            license = license,
            isReadonly = disabled,
            isFocused = rowFormFocus,
            initialColumnId = columnIdToOpen,
            modifier = rootModifier.fillMaxSize().testTag("comp-full-body-${table.id}"),
            onCloseRowForm = onCloseRowForm,
            onSubmit = onSubmit,
            onPrevRow = onPrev,
            onNextRow = onNext,
            onAddFormAfter = onRowAdd,
            number = rowPosition,
            preview = 5,
            showUnsupportedTypes = showUnsupportedColumns,
            onUpload = onUpload,
            onDelete = null,
            onCapture = onTakePicture,
            onFieldChange = onChange,
            onBlur = onBlur,
            onFocus = onFocus,
            decoratorConfig = decoratorConfig,
        )
    } else {
        // Table mode — full-screen table via JoyTableDialogContent, clipped to the
        // `large` shape on the `surface` colour with 8dp of padding.
        val tableModifier = rootModifier
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surface)
            .padding(8.dp)
        Box(modifier = tableModifier, contentAlignment = Alignment.TopStart) {
            // Table mode forwards events to the handlers unwrapped. Only form mode turns them into
            // CellEvents.
            JoyTableDialogContent(
                modifier = Modifier.fillMaxSize(),
                tableEditor = table,
                position = position,
                scrollState = scrollState,
                showUnsupportedColumns = ctx.showUnsupportedColumns,
                showRowNumbers = ctx.showRowNumbers,
                disabled = table.disabled || ctx.mode == Mode.readonly,
                maxAllowedSizeMB = ctx.maxAllowedSizeMB,
                page = ctx.page,
                documentId = ctx.documentId,
                documentIdentifier = ctx.documentIdentifier,
                fileId = ctx.fileId,
                allowSingleClickEdit = ctx.singleClickRowEdit,
                onShowFilters = onShowFilters,
                onUpload = ctx.onUpload,
                onTakePicture = ctx.onCapture,
                onChange = ctx.onFieldChange,
                onBlur = ctx.onBlur,
                onFocus = ctx.onFocus,
                decoratorConfig = decoratorConfig,
                onClose = onClose,
            )
        }
    }
}
