/*
 * Renders a collection editor fullscreen as one grid that scrolls sideways: a header of actions on
 * the current selection, the root table's column titles, then a lazy list of row and nested-table
 * entries taken from CollectionState. Every line is built from fixed widths, so the lines stay
 * aligned and the whole list scrolls sideways as one. Row structure changes (append, insert, move,
 * delete) go through the table's rows and are reported as RowEvents when they take effect. Cell
 * callbacks are turned into CellEvents carrying the row's id, schema and parent path. Selection
 * and expansion are held by the editor and read back through watched state.
 */
package telriren.collection.full

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.ModeEdit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.ComponentEvent
import telriren.ComponentEvent.CellEvent
import telriren.DecoratorConfig
import telriren.Page
import telriren.collection.buildParentPath
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.CollectionState
import telriren.editors.collection.RowManager
import telriren.editors.collection.entries.RowEntry
import telriren.editors.collection.entries.TableEntry
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.TableEditor
import telriren.table.Column
import telriren.table.full.HiddenCellIndicator
import telriren.table.full.JoyTableCell
import telriren.table.full.JoyTableHeader
import telriren.table.full.visualsOf
import telriren.table.preview.JoyTableCellPreview
import telriren.table.tools.borders
import telriren.tools.validation.ComponentInvalid
import telriren.tools.visibility.Visibility
import telriren.unknown.UnknownColumn
import telriren.utils.Attachment

/**
 * Every line is built from these fixed sizes, and listWidth is computed from the same constants,
 * so changing one here also changes the scrolling width.
 */
private val cellWidth = 180.dp
private val rowHeight = 64.dp
/**
 * The slot of one control: the expander, checkbox and edit button each take this width.
 */
private val controlWidth = 40.dp
/**
 * The row number's slot, counted only when showRowNumbers is on.
 */
private val numberWidth = 48.dp
/**
 * Left offset per nesting depth; a depth-2 line starts 48 dp further right.
 */
private val indentWidth = 24.dp

/**
 * The full-screen body of a collection: a header with the filter and close actions (and, for a
 * selection, delete and move), then one line per entry: the rows of the root table and, below each
 * expanded row, the header and rows of each nested table, indented by depth. Every line lies in
 * one list, in the order of [CollectionState.entries], so an entry's index is its list index.
 */
@Composable
fun JoyCollectionDialogContent(
    editor: CollectionEditor,
    editorOb: CollectionState,
    scrollPositionListState: LazyListState,
    showUnsupportedColumns: Boolean,
    modifier: Modifier = Modifier,
    isReadonly: Boolean,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    maxAllowedSizeMB: Int? = null,
    showRowNumbers: Boolean,
    singleClickRowEdit: Boolean,
    onShowFilterView: () -> Unit,
    onUpload: (suspend (ComponentEvent<AbstractFileEditor>) -> List<String>)? = null,
    onDelete: ((CellEvent<AbstractFileEditor>) -> Unit)? = null,
    onCapture: (suspend (ComponentEvent<AbstractCompStringEditor>) -> String)? = null,
    onFieldChange: ((ComponentEvent<*>) -> Unit)? = null,
    onBlur: ((CellEvent<*>) -> Unit)? = null,
    onFocus: ((CellEvent<*>) -> Unit)? = null,
    onDialogClose: () -> Unit,
    decoratorConfig: DecoratorConfig,
) {
    // Selection checks below compare by identity (===), so a RowManager counts only if it is the
    // very object the editor holds.
    val selected = editor.selected.watchAsState()
    // Reads the current filter set and then its state, so the filter icon recolours when filters
    // turn on or off.
    val filtersActive = editor.filters.current.watchAsState().state.watchAsState().isActive
    // The root table's titles are drawn above the list, not as a list entry.
    val root = editor.root()
    val horizontalScroll = rememberScrollState()

    // The columns each table shows: hidden ones never, unsupported ones only when asked.
    fun columnsOf(table: TableEditor): List<Column> =
        table.schema.columns.filter { !it.hidden && (showUnsupportedColumns || it !is UnknownColumn) }

    // Expander, selection box, row number and edit button come before the cells.
    val leadingWidth = controlWidth + (if (isReadonly) 0.dp else controlWidth) +
        (if (showRowNumbers) numberWidth else 0.dp) + controlWidth
    // Wide enough for the widest line, so every line scrolls sideways together.
    val listWidth = remember(editorOb.entries, leadingWidth, showUnsupportedColumns) {
        (editorOb.entries.map { entry ->
            val table = when (entry) {
                is RowEntry -> entry.table
                is TableEntry -> entry.table
            }
            // Example: an editable depth-1 row with numbers shown and 3 columns needs 24 +
            // (40+40+48+40) + 3×180 = 732 dp; the root titles line is added to the list so an
            // empty collection still gets a width.
            indentWidth * entry.depth + leadingWidth + cellWidth * columnsOf(table).size
        } + (leadingWidth + cellWidth * columnsOf(root).size)).maxOf { it }
    }

    // Cell events carry the row, its table schema and the path of its parent rows.
    fun <E : ComponentEditor> cellEvent(source: E?, manager: RowManager): CellEvent<E> = CellEvent(
        source, page,
        listOf(manager.row.id),
        manager.tableSchemaId,
        manager.buildParentPath(editor), documentId, documentIdentifier,
        editor.id, editor.identifier,
        fileId = fileId,
        fieldPositionId = fieldPositionId,
    )

    // A row event goes out only when the table took the change.
    fun rowCreated(table: TableEditor, manager: RowManager?) {
        manager ?: return
        // The position is looked up after the row is in place, so it is the new row's own index in
        // its table.
        onFieldChange?.invoke(ComponentEvent.RowEvent.RowCreate(page, table.rows.position(manager.row.id), manager.row))
    }

    // A table's box is checked while each of its shown rows is selected.
    fun allSelected(table: TableEditor): Boolean {
        // Only the rows displaying() returns are counted, and an empty table never shows as
        // checked.
        val shown = table.rows.state.value.displaying()
        return shown.isNotEmpty() && shown.all { row -> selected.any { it === row } }
    }

    fun selectAll(table: TableEditor, select: Boolean) {
        // Unchecking clears the whole selection, not just this table's rows; checking asks the
        // editor to select this table.
        if (select) editor.selectAll(table) else editor.unselectAll()
    }

    // singleOrNull gives null for no selection or several rows, and then nothing moves.
    fun moveSelected(delta: Int) {
        val manager = selected.singleOrNull() ?: return
        val rows = manager.table.rows
        // A RowMove goes out only when moveBy returns true, with the row's position after the
        // move.
        if (rows.moveBy(manager.row.id, delta)) {
            onFieldChange?.invoke(ComponentEvent.RowEvent.RowMove(page, rows.position(manager.row.id), manager.row))
        }
    }

    // Fully qualified because telriren.table.Column is imported under the same simple name.
    androidx.compose.foundation.layout.Column(modifier = modifier.testTag("comp-full-body-${editor.id}")) {
        JoyTableHeader(
            title = editor.title,
            id = editor.id,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            isRequired = editor.required,
            isValid = editorOb.validity !is ComponentInvalid,
            onClose = onDialogClose,
        ) {
            // The selection opens in the row form, a bulk edit for several rows.
            if (selected.isNotEmpty()) {
                IconButton(onClick = { editor.edit(selected.first()) }, modifier = Modifier.testTag("${editor.id}-row-edit")) {
                    Icon(Icons.Filled.ModeEdit, contentDescription = "edit rows")
                }
            }
            // Row actions work on the selection, which the editor keeps to one table.
            if (!isReadonly && selected.isNotEmpty()) {
                // Move and insert need a single anchor row, so they appear only when exactly one
                // row is selected.
                if (selected.size == 1) {
                    IconButton(onClick = { moveSelected(-1) }, modifier = Modifier.testTag("${editor.id}-row-up")) {
                        Icon(Icons.Filled.ArrowUpward, contentDescription = "move up")
                    }
                    IconButton(onClick = { moveSelected(1) }, modifier = Modifier.testTag("${editor.id}-row-down")) {
                        Icon(Icons.Filled.ArrowDownward, contentDescription = "move down")
                    }
                    // appendAfter places a new row after the selected one, and rowCreated reports
                    // it only if a row was made.
                    IconButton(
                        onClick = {
                            val manager = selected.single()
                            rowCreated(manager.table, manager.table.rows.appendAfter(manager.row.id))
                        },
                        modifier = Modifier.testTag("${editor.id}-row-insert")
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = "insert below")
                    }
                }
                // Delete takes the table from the first selected row and removes every selected id
                // from it in one call.
                IconButton(
                    onClick = {
                        val table = selected.first().table
                        val ids = selected.map { it.row.id }
                        if (table.rows.delete(ids)) {
                            // The selection is cleared only after a successful delete, as it would
                            // otherwise still hold rows no longer in the table.
                            editor.unselectAll()
                            onFieldChange?.invoke(ComponentEvent.RowEvent.RowDelete(page, ids))
                        }
                    },
                    modifier = Modifier.testTag("${editor.id}-row-delete")
                ) {
                    Icon(Icons.Filled.Delete, contentDescription = "delete rows", tint = MaterialTheme.colorScheme.error)
                }
            }
            // The icon is tinted primary while filters are active, otherwise the usual surface
            // colour.
            IconButton(onClick = onShowFilterView, modifier = Modifier.testTag("${editor.id}-filter")) {
                Icon(
                    Icons.Filled.FilterList,
                    contentDescription = "filter",
                    tint = if (filtersActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                )
            }
        }

        // The outer box scrolls sideways and the inner column is pinned to listWidth, so the
        // titles and every list line share one horizontal offset.
        Box(modifier = Modifier.weight(1f).horizontalScroll(horizontalScroll)) {
            androidx.compose.foundation.layout.Column(modifier = Modifier.width(listWidth)) {
                // The root table's column titles, with its add action.
                TableTitles(
                    title = root.title,
                    columns = columnsOf(root),
                    depth = 0,
                    leadingWidth = leadingWidth,
                    isReadonly = isReadonly,
                    testTag = "${editor.id}-add-${root.schema.id}",
                    onAdd = { rowCreated(root, root.rows.append()) },
                    allSelected = allSelected(root),
                    onSelectAll = { selectAll(root, it) },
                )
                // The root titles stay above this placeholder, so rows can still be added to an
                // empty collection.
                if (editorOb.entries.isEmpty()) {
                    Text(
                        text = "No rows",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
                // The list state comes from the caller; because each entry is one item, an index
                // in entries is the item index that scrollRowIntoView scrolls to.
                LazyColumn(state = scrollPositionListState, modifier = Modifier.weight(1f)) {
                    // Keys join the parent row id, schema id and row id, so rows of different
                    // nested tables stay distinct; for a root row the parent part is the text
                    // null.
                    itemsIndexed(editorOb.entries, key = { _, entry ->
                        when (entry) {
                            is RowEntry -> "row-${entry.manager.parent?.row?.id}-${entry.manager.tableSchemaId}-${entry.manager.row.id}"
                            is TableEntry -> "table-${entry.parent.row.id}-${entry.table.schema.id}"
                        }
                    }) { _, entry ->
                        when (entry) {
                            is TableEntry -> TableTitles(
                                title = entry.table.title,
                                columns = columnsOf(entry.table),
                                depth = entry.depth,
                                leadingWidth = leadingWidth,
                                isReadonly = isReadonly,
                                testTag = "${editor.id}-add-${entry.parent.row.id}-${entry.table.schema.id}",
                                onAdd = { rowCreated(entry.table, entry.table.rows.append()) },
                                allSelected = allSelected(entry.table),
                                onSelectAll = { selectAll(entry.table, it) },
                            )

                            is RowEntry -> {
                                val manager = entry.manager
                                val rowId = manager.row.id
                                Row(
                                    modifier = Modifier
                                        .height(rowHeight)
                                        .testTag("${editor.id}-row-$rowId"),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Indents by depth, the same amount listWidth allows for this
                                    // line.
                                    Spacer(Modifier.width(indentWidth * entry.depth))
                                    // The expander slot is kept even when empty, so columns line
                                    // up between rows with and without nested tables.
                                    Box(Modifier.width(controlWidth), contentAlignment = Alignment.Center) {
                                        // Only a row whose schema nests tables can open below.
                                        if (manager.table.schema.children.isNotEmpty()) {
                                            // Asks the editor for the opposite of the entry's
                                            // current expanded flag, which the icon also reads.
                                            IconButton(
                                                onClick = { editor.expand(manager, !entry.expanded) },
                                                modifier = Modifier.testTag("${editor.id}-expand-$rowId")
                                            ) {
                                                Icon(
                                                    if (entry.expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                                                    contentDescription = if (entry.expanded) "collapse" else "expand"
                                                )
                                            }
                                        }
                                    }
                                    // No checkbox in read-only mode, matching leadingWidth, which
                                    // drops one control width then.
                                    if (!isReadonly) {
                                        Checkbox(
                                            checked = selected.any { it === manager },
                                            onCheckedChange = { if (it) editor.select(manager) else editor.unselect(manager) },
                                            modifier = Modifier.width(controlWidth).testTag("${editor.id}-select-$rowId"),
                                        )
                                    }
                                    if (showRowNumbers) {
                                        // The number comes from the entry, not the list index,
                                        // since table title lines sit in the same list.
                                        Text(
                                            text = "${entry.number}",
                                            modifier = Modifier.width(numberWidth).testTag("${editor.id}-number-$rowId"),
                                            style = MaterialTheme.typography.labelLarge,
                                        )
                                    }
                                    // The edit button stays in read-only mode too, as leadingWidth
                                    // always counts it.
                                    IconButton(
                                        onClick = { editor.edit(entry) },
                                        modifier = Modifier.width(controlWidth).testTag("${editor.id}-edit-$rowId")
                                    ) {
                                        Icon(Icons.Filled.ModeEdit, contentDescription = "edit row", modifier = Modifier.size(16.dp))
                                    }
                                    // Uses the same columnsOf filter as the titles, so each cell
                                    // sits under its heading.
                                    columnsOf(entry.table).forEach { column ->
                                        val cell = remember(manager, column.id) { manager.find(column.id) }
                                        val testTag = "cell-$rowId-${column.id}"
                                        // A cell that find did not return counts as not hidden.
                                        val hidden = cell?.state?.watchAsState()?.visibility == Visibility.Hidden
                                        // Each box has the fixed cellWidth that listWidth counts
                                        // per column.
                                        Box(modifier = Modifier.width(cellWidth).height(rowHeight).borders()) {
                                            // Otherwise JoyTableCell gets each host callback
                                            // wrapped into a CellEvent for this row; upload,
                                            // delete and capture cast the cell to the editor type
                                            // they need and use null as source when it is not one,
                                            // and delete also copies in the attachments.
                                            when {
                                                // A hidden cell keeps its slot and tag but shows
                                                // only the indicator.
                                                hidden -> HiddenCellIndicator(testTag)
                                                // With single-click edit the cell shows its value and a
                                                // click opens the row form.
                                                singleClickRowEdit -> Box(
                                                    Modifier.fillMaxSize().clickable { editor.edit(entry) }.padding(horizontal = 8.dp),
                                                    contentAlignment = Alignment.CenterStart,
                                                ) {
                                                    // If the cell is null, the box stays empty but still
                                                    // opens the row on click.
                                                    if (cell != null) JoyTableCellPreview(cell, column.id, null, Modifier.testTag(testTag))
                                                }
                                                else -> JoyTableCell(
                                                    editor = cell,
                                                    testTag = testTag,
                                                    readonly = isReadonly,
                                                    visuals = visualsOf(null, column),
                                                    modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp),
                                                    maxAllowedSizeMB = maxAllowedSizeMB,
                                                    onUpload = onUpload?.let { upload ->
                                                        suspend { upload(cellEvent(cell as? AbstractFileEditor, manager)) }
                                                    },
                                                    onDelete = onDelete?.let { delete ->
                                                        { items: List<Attachment> -> delete(cellEvent(cell as? AbstractFileEditor, manager).copy(attachments = items)) }
                                                    },
                                                    onCapture = onCapture?.let { capture ->
                                                        suspend { capture(cellEvent(cell as? AbstractCompStringEditor, manager)) }
                                                    },
                                                    onFieldChange = onFieldChange?.let { change -> { change(cellEvent(cell, manager)) } },
                                                    onBlur = onBlur?.let { blur -> { blur(cellEvent(cell, manager)) } },
                                                    onFocus = onFocus?.let { focus -> { focus(cellEvent(cell, manager)) } },
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Column titles of one table, indented like its rows, with add and select-all at the start. */
@Composable
private fun TableTitles(
    title: String,
    columns: List<Column>,
    depth: Int,
    leadingWidth: Dp,
    isReadonly: Boolean,
    testTag: String,
    onAdd: () -> Unit,
    allSelected: Boolean,
    onSelectAll: (Boolean) -> Unit,
) {
    // The title line is 40 dp, lower than rowHeight, and has a tinted background so each table's
    // titles stand out from its rows.
    Row(
        modifier = Modifier
            .height(40.dp)
            .background(MaterialTheme.colorScheme.secondaryContainer),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the same depth indent as the table's rows.
        Spacer(Modifier.width(indentWidth * depth))
        // The leading block is fixed at leadingWidth so the column titles start where the cells
        // do, even though it holds fewer controls than a row.
        Row(modifier = Modifier.width(leadingWidth), verticalAlignment = Alignment.CenterVertically) {
            // Add and select-all are left out in read-only mode, and the title text then starts at
            // the left of the block.
            if (!isReadonly) {
                IconButton(onClick = onAdd, modifier = Modifier.width(controlWidth).testTag(testTag)) {
                    Icon(Icons.Filled.Add, contentDescription = "add row")
                }
                Checkbox(
                    checked = allSelected,
                    onCheckedChange = onSelectAll,
                    modifier = Modifier.width(controlWidth).testTag("$testTag-select-all"),
                )
            }
            // The table title shares the leading block and is cut with an ellipsis when it doesn't
            // fit.
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // One heading per shown column, each cellWidth wide like the cells below it.
        columns.forEach { column ->
            Text(
                text = column.title,
                modifier = Modifier.width(cellWidth).padding(horizontal = 8.dp),
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
