/*
 * Draws the full table of a table editor as a header with actions above a lazy list of rows. Each
 * row is a horizontal strip whose cells all share one horizontal offset. The editor is the single
 * source of truth: the displayed rows, the selection, the filter state and the validity are all
 * watched from it. Every action (add, delete, move, edit, select) calls into the editor and then
 * reports a row event through the latest onChange. Cell callbacks reach the host through
 * CellEvents, which reads them from updated states, so row items are not rebuilt when a callback
 * changes. The header row and TableRow use the same control keys, the same control width and the
 * same column list.
 */
package telriren.table.full.tabular

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.ModeEdit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import telriren.ComponentEvent
import telriren.DecoratorConfig
import telriren.FieldPosition
import telriren.Page
import telriren.editors.collection.RowManager
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.internal.components.JoyCheckbox
import telriren.table.Column as TableColumn
import telriren.table.full.HiddenCellIndicator
import telriren.table.full.JoyTableCell
import telriren.table.full.JoyTableHeader
import telriren.table.full.lazyrow.LazyRowEntry
import telriren.table.full.visualsOf
import telriren.table.preview.JoyTableCellPreview
import telriren.table.tools.borders
import telriren.tooling.JoyIconButton
import telriren.tooling.watchAsScopedState
import telriren.tools.validation.Invalid
import telriren.tools.visibility.Visibility
import telriren.unknown.UnknownColumn
import telriren.utils.Attachment

/**
 * This is the width of each select, number and edit control, used both in the header row and in
 * every table row.
 */
private val controlWidth = 48.dp
/**
 * Fixed height of a data row; the header row passes 48.dp instead.
 */
private val rowHeight = 56.dp

/**
 * The full table: header (title, filter, row actions, close), a header row of column titles, and
 * one row per displayed row with its selection box, number (when [showRowNumbers]), edit button
 * and one cell per column. All rows scroll sideways together. A cell's changes reach [onChange],
 * [onFocus] and [onBlur] as cell events; added, deleted and moved rows as row events.
 * With [allowSingleClickEdit] the cells show their values and a click opens the row form.
 */
@Composable
fun JoyTableDialogContent(
    modifier: Modifier = Modifier,
    tableEditor: TableEditor,
    position: FieldPosition?,
    scrollState: LazyListState,
    showUnsupportedColumns: Boolean,
    showRowNumbers: Boolean,
    disabled: Boolean,
    maxAllowedSizeMB: Int?,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    allowSingleClickEdit: Boolean,
    onShowFilters: () -> Unit,
    onUpload: (suspend (ComponentEvent<out AbstractFileEditor>) -> List<String?>?)?,
    onTakePicture: (suspend (ComponentEvent<out AbstractCompStringEditor>) -> String?)?,
    onChange: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    decoratorConfig: DecoratorConfig,
    onClose: () -> Unit,
    onDelete: ((ComponentEvent<out AbstractFileEditor>) -> Unit)? = null,
) {
    val tableState = tableEditor.state.watchAsState()
    // These rows are the ones listed and counted; for example, the select-all box compares the
    // selection size against this list's size.
    val rows = tableEditor.rows.state.watchAsState().displaying()
    // Kept as a State so that each row can read the selection inside its items without the
    // selection being one of the row's keys.
    val selectedState = tableEditor.selectedRowIds.watchAsScopedState()
    // This snapshot serves the header actions and is read again on every recomposition.
    val selected = selectedState.value
    // Colors the filter icon when any filter is active; the button itself is always shown.
    val filtersActive = tableEditor.filters.state.watchAsState().isActive
    // Columns hidden by the schema or by the field position are left out.
    val columns = remember(tableState.columns, position, showUnsupportedColumns) {
        // A column stays only when neither the schema nor the field position hides it. An
        // UnknownColumn stays only with showUnsupportedColumns. A position that does not list a
        // column leaves it shown.
        tableState.columns.filter { column ->
            !column.hidden && position?.columns?.firstOrNull { it.id == column.id }?.hidden != true &&
                (showUnsupportedColumns || column !is UnknownColumn)
        }
    }

    // All rows share one horizontal offset; a drag or a sideways wheel anywhere moves them all.
    val horizontalState = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val scrollable = rememberScrollableState { delta ->
        val target = (horizontalState.targetValue - delta).coerceIn(0f, horizontalState.upperBound ?: 0f)
        val consumed = horizontalState.targetValue - target
        // UNDISPATCHED starts snapTo inside this call instead of on a later dispatch.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { horizontalState.snapTo(target) }
        consumed
    }

    // Used by the add, delete and move actions, so each of them reports through the newest
    // onChange.
    val currentOnChange by rememberUpdatedState(onChange)
    // Each host callback is held in an updated state and handed to CellEvents. The remembered
    // CellEvents then calls the newest callback without being rebuilt.
    val uploadState = rememberUpdatedState(onUpload)
    val captureState = rememberUpdatedState(onTakePicture)
    val deleteState = rememberUpdatedState(onDelete)
    val changeState = rememberUpdatedState(onChange)
    val blurState = rememberUpdatedState(onBlur)
    val focusState = rememberUpdatedState(onFocus)
    val fieldPositionId = position?.id ?: ""
    // Rebuilt only when the context that names an event changes; changes to the callbacks flow
    // through the states instead.
    val cells = remember(tableEditor, page, documentId, documentIdentifier, fileId, fieldPositionId) {
        CellEvents(
            tableEditor, page, documentId, documentIdentifier, fileId, fieldPositionId,
            uploadState, captureState, deleteState, changeState, blurState, focusState,
        )
    }

    // A failed append, which returns null, does nothing at all. Otherwise the create event carries
    // the row's position after the append.
    val onAdd = {
        tableEditor.rows.append(Origin.User)?.let { added ->
            currentOnChange?.invoke(
                ComponentEvent.RowEvent.RowCreate(page, tableEditor.rows.position(added.row.id), added.row)
            )
            // The index is looked up in the displayed list read after the append. It is -1 when
            // the new row is not in that list, and then no scroll happens.
            val index = tableEditor.rows.state.value.displaying().indexOf(added)
            if (index >= 0) scope.launch { scrollState.animateScrollToItem(index) }
        }
        Unit
    }
    // Deletes every selected row. The delete event goes out only when delete reports success, but
    // the selection is cleared in every case.
    val onDeleteRows = {
        val ids = selected.toList()
        if (tableEditor.rows.delete(ids, Origin.User)) {
            currentOnChange?.invoke(ComponentEvent.RowEvent.RowDelete(page, ids))
        }
        tableEditor.unselectAll()
    }
    // A move happens only with exactly one row selected: a delta of -1 moves it up and 1 moves it
    // down. The event gives the row's position after the move.
    val onMove = { delta: Int ->
        selected.singleOrNull()?.let { id ->
            val manager = tableEditor.rows.find(id)
            // The manager is found before the move so that the event can carry its row. A row id
            // that cannot be found, or a move that fails, sends nothing.
            if (manager != null && tableEditor.rows.moveBy(id, delta, Origin.User)) {
                currentOnChange?.invoke(
                    ComponentEvent.RowEvent.RowMove(page, tableEditor.rows.position(id), manager.row)
                )
            }
        }
        Unit
    }

    Column(modifier = modifier.testTag("comp-full-${tableEditor.id}")) {
        JoyTableHeader(
            title = tableEditor.title,
            id = tableEditor.id,
            modifier = Modifier.padding(bottom = 8.dp),
            isRequired = tableEditor.required,
            isValid = tableState.validity !is Invalid,
            onClose = onClose,
        ) {
            if (selected.isNotEmpty()) {
                // A selection can be opened in the row form (a bulk edit for several rows),
                // moved (one row) and deleted.
                HeaderAction("edit", "Edit rows") {
                    // Opens the first selected row. With several rows selected,
                    // JoyTableComponent's row form treats this as a bulk edit.
                    tableEditor.rows.find(selected.first())?.let { tableEditor.edit(it) }
                }
                // A read-only table keeps only the edit action. Moving up and down needs exactly
                // one selected row.
                if (!disabled) {
                    if (selected.size == 1) {
                        HeaderAction("move-up", "Move up", Icons.Filled.ArrowUpward) { onMove(-1) }
                        HeaderAction("move-down", "Move down", Icons.Filled.ArrowDownward) { onMove(1) }
                    }
                    HeaderAction("delete", "Delete rows", Icons.Filled.Delete, onClick = onDeleteRows)
                }
            }
            if (!disabled) HeaderAction("add", "Add row", Icons.Filled.Add, onClick = onAdd)
            // The filter button stays available even when the table is disabled.
            JoyIconButton(onClick = onShowFilters, modifier = Modifier.testTag("${tableEditor.id}-filter")) {
                Icon(
                    imageVector = Icons.Filled.FilterList,
                    contentDescription = "Filter",
                    tint = if (filtersActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                )
            }
        }

        // The drag gesture sits on the column that holds both the header row and the list, so
        // dragging either one moves the shared offset.
        Column(modifier = Modifier.fillMaxSize().scrollable(scrollable, Orientation.Horizontal)) {
            // Header row: selection of every displayed row, the number, and the column titles.
            LazyRowEntry(
                horizontalState,
                // A row takes all the height it is offered, so the header's is fixed.
                Modifier.fillMaxWidth().height(48.dp).background(MaterialTheme.colorScheme.secondaryContainer),
                48.dp,
                columns, showRowNumbers, rows.size,
            ) {
                control("select", controlWidth) {
                    // Read inside the item because the header row is keyed only on the columns,
                    // the number flag and the row count.
                    val count = selectedState.value.size
                    Box(Modifier.fillMaxSize().borders(), contentAlignment = Alignment.Center) {
                        // Any selection, even a partial one, makes a click clear it; only an empty
                        // selection selects all rows.
                        JoyCheckbox(
                            state = when {
                                count == 0 -> ToggleableState.Off
                                count >= rows.size -> ToggleableState.On
                                else -> ToggleableState.Indeterminate
                            },
                            onClick = {
                                if (count == 0) tableEditor.selectAll() else tableEditor.unselectAll()
                            },
                            modifier = Modifier.testTag("${tableEditor.id}-select-all"),
                        )
                    }
                }
                // The number header appears under the same flag as the numbers in each row, so the
                // columns stay in step.
                if (showRowNumbers) control("number", controlWidth) {
                    HeaderText("#")
                }
                // An empty title keeps an edit column matching the rows' edit buttons.
                control("edit", controlWidth) { HeaderText("") }
                items(columns, key = { it.id }, width = Dp.Unspecified) { column ->
                    HeaderText(column.title)
                }
            }

            // Keyed by row id, so a row's items stay with that row across moves and deletes
            // instead of staying at an index.
            LazyColumn(state = scrollState, modifier = Modifier.fillMaxSize()) {
                itemsIndexed(rows, key = { _, manager -> manager.row.id }) { index, manager ->
                    TableRow(
                        manager = manager,
                        index = index,
                        columns = columns,
                        horizontalState = horizontalState,
                        selectedState = selectedState,
                        position = position,
                        showRowNumbers = showRowNumbers,
                        disabled = disabled,
                        allowSingleClickEdit = allowSingleClickEdit,
                        maxAllowedSizeMB = maxAllowedSizeMB,
                        cells = cells,
                    )
                }
            }
        }
    }
}

/**
 * The test tag is "table-" followed by the tag, for example "table-add". The default icon is the
 * edit pencil.
 */
@Composable
private fun HeaderAction(
    tag: String,
    description: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector = Icons.Filled.ModeEdit,
    onClick: () -> Unit,
) {
    JoyIconButton(onClick = onClick, modifier = Modifier.testTag("table-$tag")) {
        Icon(imageVector = icon, contentDescription = description)
    }
}

/**
 * Shows a single line, cut with an ellipsis when the column is too narrow.
 */
@Composable
private fun HeaderText(text: String) {
    Box(Modifier.fillMaxSize().borders().padding(horizontal = 8.dp), contentAlignment = Alignment.CenterStart) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** One row of the table: selection box, number, edit button and the cells. */
@Composable
private fun TableRow(
    manager: RowManager,
    index: Int,
    columns: List<TableColumn>,
    horizontalState: Animatable<Float, AnimationVector1D>,
    selectedState: State<List<String>>,
    position: FieldPosition?,
    showRowNumbers: Boolean,
    disabled: Boolean,
    allowSingleClickEdit: Boolean,
    maxAllowedSizeMB: Int?,
    cells: CellEvents,
) {
    val table = cells.table
    val rowId = manager.row.id
    // The row's items are made again only when one of these keys changes; what changes more often
    // (the selection, the callbacks) is read through states.
    LazyRowEntry(
        horizontalState,
        Modifier.fillMaxWidth().testTag("row-$rowId"),
        rowHeight,
        manager, index, columns, showRowNumbers, disabled, allowSingleClickEdit, position ?: Unit, maxAllowedSizeMB ?: Unit, cells,
    ) {
        // Checking or unchecking changes only this row's selection in the editor. The header count
        // and actions follow from the editor's selection.
        control("select", controlWidth) {
            val isSelected = rowId in selectedState.value
            Box(Modifier.fillMaxSize().borders(), contentAlignment = Alignment.Center) {
                JoyCheckbox(
                    checked = isSelected,
                    onCheckedChange = { if (it) table.select(rowId) else table.unselect(rowId) },
                    modifier = Modifier.testTag("row-select-$rowId"),
                )
            }
        }
        if (showRowNumbers) control("number", controlWidth) {
            Box(Modifier.fillMaxSize().borders(), contentAlignment = Alignment.Center) {
                // Shows the display index plus one; for example, index 0 shows 1.
                Text("${index + 1}", style = MaterialTheme.typography.labelLarge)
            }
        }
        control("edit", controlWidth) {
            Box(Modifier.fillMaxSize().borders(), contentAlignment = Alignment.Center) {
                // Opens this row in the editor's form, whatever is currently selected.
                JoyIconButton(onClick = { table.edit(manager) }, modifier = Modifier.testTag("row-edit-$rowId")) {
                    Icon(Icons.Filled.ModeEdit, contentDescription = null, modifier = Modifier.size(16.dp))
                }
            }
        }
        items(columns, key = { it.id }, width = Dp.Unspecified) { column ->
            val cell = remember(manager, column.id) { manager.find(column.id) }
            val testTag = "cell-$rowId-${column.id}"
            // A column with no cell editor counts as shown.
            val hidden = cell?.state?.watchAsState()?.visibility == Visibility.Hidden
            Box(Modifier.fillMaxSize().borders()) {
                // Hidden wins over both modes. With single-click edit the cell shows only a
                // preview, and a click anywhere in it opens the row form.
                when {
                    hidden -> HiddenCellIndicator(testTag)
                    allowSingleClickEdit -> Box(
                        Modifier.fillMaxSize().clickable { table.edit(manager) }.padding(horizontal = 8.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // A column with no cell editor leaves the box empty but still clickable.
                        if (cell != null) JoyTableCellPreview(cell, column.id, position, Modifier.testTag(testTag))
                    }
                    else -> JoyTableCell(
                        editor = cell,
                        testTag = testTag,
                        readonly = disabled,
                        visuals = visualsOf(position, column),
                        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                        maxAllowedSizeMB = maxAllowedSizeMB,
                        onUpload = cells.upload(cell, rowId),
                        onDelete = cells.delete(cell, rowId),
                        onCapture = cells.capture(cell, rowId),
                        onFieldChange = cells.signal(cell, rowId, cells.change),
                        onBlur = cells.signal(cell, rowId, cells.blur),
                        onFocus = cells.signal(cell, rowId, cells.focus),
                    )
                }
            }
        }
    }
}

/** Turns a cell's signals into cell events of the table, with the host's current callbacks. */
private class CellEvents(
    val table: TableEditor,
    val page: Page,
    val documentId: String,
    val documentIdentifier: String,
    val fileId: String,
    val fieldPositionId: String,
    val onUpload: State<(suspend (ComponentEvent<out AbstractFileEditor>) -> List<String?>?)?>,
    val onCapture: State<(suspend (ComponentEvent<out AbstractCompStringEditor>) -> String?)?>,
    val onDelete: State<((ComponentEvent<out AbstractFileEditor>) -> Unit)?>,
    val change: State<((ComponentEvent<*>) -> Unit)?>,
    val blur: State<((ComponentEvent<*>) -> Unit)?>,
    val focus: State<((ComponentEvent<*>) -> Unit)?>,
) {
    /**
     * The event names only this one row. The delete action adds the attachments afterwards through
     * copy.
     */
    fun <E : ComponentEditor> eventOf(cell: E, rowId: String): ComponentEvent.CellEvent<E> =
        ComponentEvent.CellEvent(
            cell, page, listOf(rowId), null, null, documentId, documentIdentifier,
            table.id, table.identifier,
            fileId = fileId,
            fieldPositionId = fieldPositionId,
        )

    /**
     * A missing cell gets null and so no handler. Otherwise the callback is looked up when the
     * cell fires, so a callback the host sets later is still reached.
     */
    fun signal(cell: ComponentEditor?, rowId: String, to: State<((ComponentEvent<*>) -> Unit)?>): (() -> Unit)? {
        if (cell == null) return null
        return { to.value?.invoke(eventOf(cell, rowId)) }
    }

    /**
     * Only file cells get an upload action, and only while the host has one. If the callback is
     * gone when the upload runs, the result is an empty list, and null entries are always dropped.
     */
    fun upload(cell: ComponentEditor?, rowId: String): (suspend () -> List<String>)? {
        val file = cell as? AbstractFileEditor ?: return null
        if (onUpload.value == null) return null
        return { onUpload.value?.invoke(eventOf(file, rowId)).orEmpty().filterNotNull() }
    }

    /**
     * The attachments being deleted are carried on the event through copy, so the host sees
     * exactly which ones.
     */
    fun delete(cell: ComponentEditor?, rowId: String): ((List<Attachment>) -> Unit)? {
        val file = cell as? AbstractFileEditor ?: return null
        if (onDelete.value == null) return null
        return { items -> onDelete.value?.invoke(eventOf(file, rowId).copy(attachments = items)) }
    }

    /**
     * Only string cells get a capture action. Unlike upload, a null result is passed on unchanged.
     */
    fun capture(cell: ComponentEditor?, rowId: String): (suspend () -> String?)? {
        val text = cell as? AbstractCompStringEditor ?: return null
        if (onCapture.value == null) return null
        return { onCapture.value?.invoke(eventOf(text, rowId)) }
    }
}
