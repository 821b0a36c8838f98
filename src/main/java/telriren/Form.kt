/*
 * Draws the current page of a DocumentEditor as a column: the page selector above either the
 * page's field list or one table, signature, image or chart editor opened in place of it. The
 * host's nullable callbacks are wrapped once into remembered non-null lambdas. These go to
 * Components and to the per-type handlers, which turn field signals into events through emit. Page
 * events are sent here as well: PageFocus and PageBlur follow the page in view, and PageCreate and
 * PageDelete follow a duplicate or delete that succeeds. The open inline editor, the inline
 * table's state and the filter dialog flag all live here, and closing the inline editor resets
 * part of that state.
 */
package telriren

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.editors.chart.ChartEditor
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.document.DocumentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.form.FormContext
import telriren.form.FormFilterDialogs
import telriren.form.FormInlineChartContent
import telriren.form.FormInlineImageContent
import telriren.form.FormInlineSignatureContent
import telriren.form.FormInlineTableContent
import telriren.page.JoyPageSelector

/**
 * The form of a document: the page selector above the fields of the current page. Every edit,
 * focus and blur reaches the host as a [ComponentEvent] through onFieldChange, onFocus and onBlur,
 * and so do the page events (PageFocus and PageBlur when the page changes, PageCreate and
 * PageDelete). With openInline, a table, signature, image or chart opens in place of the field
 * list instead of in a dialog.
 */
@Composable
fun Form(
    editor: DocumentEditor,
    modifier: Modifier = Modifier,
    mode: Mode = Mode.fill,
    license: License = License.invalid,
    maxAllowedSizeMB: Int? = null,
    showUnsupportedFields: Boolean = false,
    showTables: Boolean = true,
    tablePreviewRows: Int = 3,
    showUnsupportedColumns: Boolean = false,
    showRowNumbers: Boolean = true,
    singleClickRowEdit: Boolean = false,
    hideLegalVerbiage: Boolean = false,
    isPageDuplicateEnabled: Boolean = false,
    allowDeletingPages: Boolean = false,
    openInline: Boolean = false,
    decoratorConfig: DecoratorConfig = DecoratorConfig(visibleLimitInFields = 3),
    onUpload: (suspend (ComponentEvent<out AbstractFileEditor>) -> List<String?>?)? = null,
    onDelete: ((ComponentEvent<out AbstractFileEditor>) -> Unit)? = null,
    onCapture: (suspend (ComponentEvent<out AbstractCompStringEditor>) -> String?)? = null,
    onFieldChange: ((ComponentEvent<*>) -> Unit)? = null,
    onFocus: ((ComponentEvent<*>) -> Unit)? = null,
    onBlur: ((ComponentEvent<*>) -> Unit)? = null,
) {
    // watchAsState recomposes the form whenever the page state changes; with no page selected the
    // function returns here, so nothing is drawn, not even the filter dialogs.
    val pageState = editor.pages.state.watchAsState()
    val page = pageState.page ?: return
    // Fields and positions are recomputed only when the editor or the page changes; positions is
    // keyed by component id, as every fieldPositionMap lookup below expects.
    val fields = remember(editor, page) { editor.fields(page) }
    val positions = remember(editor, page) { editor.positions(page) }
    val scope = rememberCoroutineScope()
    // Rebuilt on every recomposition; unlike the wrappers below, it takes the host's callbacks as
    // they are, nullable.
    val ctx = FormContext(
        page = page,
        documentId = editor.id,
        documentIdentifier = editor.identifier,
        fileId = editor.fileId,
        fieldPositionMap = positions,
        scope = scope,
        mode = mode,
        maxAllowedSizeMB = maxAllowedSizeMB,
        showUnsupportedColumns = showUnsupportedColumns,
        singleClickRowEdit = singleClickRowEdit,
        showRowNumbers = showRowNumbers,
        license = license,
        onUpload = onUpload,
        onCapture = onCapture,
        onFieldChange = onFieldChange,
        onBlur = onBlur,
        onFocus = onFocus,
    )
    // The handlers take non-null callbacks; these stay the same while the host's do.
    val fieldChange: (ComponentEvent<*>) -> Unit = remember(onFieldChange) { { e -> onFieldChange?.invoke(e) } }
    val fieldFocus: (ComponentEvent<*>) -> Unit = remember(onFocus) { { e -> onFocus?.invoke(e) } }
    val fieldBlur: (ComponentEvent<*>) -> Unit = remember(onBlur) { { e -> onBlur?.invoke(e) } }
    // Adapts the host's upload to the list the fields take: a null result becomes an empty list
    // and null entries are dropped, so ["a", null] gives ["a"]; it stays null when the host gives
    // no onUpload.
    val upload = onUpload?.let { up ->
        remember(up) {
            val f: suspend (ComponentEvent<out AbstractFileEditor>) -> List<String> = { e -> up(e).orEmpty().filterNotNull() }
            f
        }
    }

    // The page in view is focused; leaving it (another page, or the form going away) blurs it.
    val currentFocus by rememberUpdatedState(fieldFocus)
    // The effect reads the latest callbacks through these, so a new host lambda doesn't restart it
    // and send a spurious PageBlur and PageFocus pair.
    val currentBlur by rememberUpdatedState(fieldBlur)
    // Keyed on page only; when the page goes from A to B, Compose disposes the old effect first,
    // so the host sees PageBlur(A) and then PageFocus(B).
    DisposableEffect(page) {
        currentFocus(ComponentEvent.PageEvent.PageFocus(page))
        onDispose { currentBlur(ComponentEvent.PageEvent.PageBlur(page)) }
    }

    // The field open in place of the list; another page closes it.
    var inline by remember(page) { mutableStateOf<ComponentEditor?>(null) }
    // Null unless openInline is set, and then no field can set inline, so the else branch below
    // always shows the list; with openInline set, the lambda is remembered per page.
    val openInlineEditor: ((ComponentEditor) -> Unit)? = if (openInline) remember(page) { { e: ComponentEditor -> inline = e } } else null
    val listState = rememberLazyListState()
    val tableScrollState = rememberLazyListState()
    // These are remembered without a key, so unlike inline they outlive a page change; closeInline
    // resets only submission and showTableFilters.
    var submission by remember { mutableStateOf<Submission>(Submission.Pending) }
    var openedViaNavigation by remember { mutableStateOf(false) }
    var columnIdToOpen by remember { mutableStateOf<String?>(null) }
    var rowFormFocus by remember { mutableStateOf(false) }
    var showTableFilters by remember { mutableStateOf(false) }
    // Closing blurs the field that was open.
    val closeInline: () -> Unit = {
        inline?.let {
            // The Blur goes through fieldBlur, which emit doesn't gate on mode; the position id
            // falls back to "" only when the field has no position.
            emit(it, page, editor.id, editor.identifier, editor.fileId, positions,
                positions[it.component.id]?.id ?: "", mode, fieldChange, fieldFocus, fieldBlur, Signal.Blur(null))
        }
        inline = null
        showTableFilters = false
        submission = Submission.Pending
    }
    // In read-only mode, duplicating and deleting pages are both off, whatever the host's flags
    // say.
    val editable = mode != Mode.readonly

    Column(modifier) {
        // PageCreate is sent only when duplicate returns a page, and PageDelete only when delete
        // returns true; both reach the host through onFieldChange.
        JoyPageSelector(
            state = pageState,
            isPageDuplicateEnabled = isPageDuplicateEnabled && editable,
            onDuplicate = { p, copyValues ->
                editor.pages.duplicate(p, copyValues)?.let { fieldChange(ComponentEvent.PageEvent.PageCreate(it)) }
            },
            onChange = { p -> editor.pages.select(p) },
            modifier = Modifier.padding(12.dp),
            allowDeletingPages = allowDeletingPages && editable,
            onDelete = { p ->
                if (editor.pages.delete(p)) fieldChange(ComponentEvent.PageEvent.PageDelete(p))
            },
        )
        // weight(1f) lets the inline editor fill the height the selector leaves in the column.
        val bodyModifier = Modifier.weight(1f).fillMaxWidth().padding(12.dp)
        // A table, signature, image or chart takes the body; any other value, null included, shows
        // the list. A collection never opens here, since onOpenInlineCollection is null.
        when (val open = inline) {
            is TableEditor -> FormInlineTableContent(
                ctx = ctx,
                table = open,
                rootModifier = bodyModifier,
                scrollState = tableScrollState,
                submission = submission,
                setSubmission = { submission = it },
                openedViaNavigation = openedViaNavigation,
                setOpenedViaNavigation = { openedViaNavigation = it },
                columnIdToOpen = columnIdToOpen,
                setColumnIdToOpen = { columnIdToOpen = it },
                rowFormFocus = rowFormFocus,
                setRowFormFocus = { rowFormFocus = it },
                onClose = closeInline,
                onShowFilters = { showTableFilters = true },
                decoratorConfig = decoratorConfig,
            )

            is SignatureEditor -> FormInlineSignatureContent(
                editor = open,
                rootModifier = bodyModifier,
                maxAllowedSizeMB = maxAllowedSizeMB,
                onClose = closeInline,
                onSignal = remember(open, page, positions, mode, fieldChange, fieldFocus, fieldBlur) {
                    // The handler is rebuilt only when one of its remembered inputs changes; its
                    // fallback position id is "" when the signature has no position.
                    SignatureEditorHandler(page, editor.id, editor.identifier, editor.fileId, positions,
                        positions[open.component.id]?.id ?: "", mode, fieldChange, fieldFocus, fieldBlur, open)
                },
            )

            is ImageEditor -> FormInlineImageContent(
                ctx = ctx,
                editor = open,
                rootModifier = bodyModifier,
                onClose = closeInline,
            )

            is ChartEditor -> FormInlineChartContent(
                editor = open,
                rootModifier = bodyModifier,
                readonly = !editable || open.disabled,
                onClose = closeInline,
                onSignal = remember(open, page, positions, mode, fieldChange, fieldFocus, fieldBlur) {
                    // The chart's readonly flag above holds in read-only mode or when the editor
                    // is disabled; signals from the chart still reach the host through emit, which
                    // drops Change in read-only mode.
                    ChartEditorHandler(page, editor.id, editor.identifier, editor.fileId, positions,
                        positions[open.component.id]?.id ?: "", mode, fieldChange, fieldFocus, fieldBlur, open)
                },
            )

            else -> Components(
                fields = fields,
                page = page,
                documentId = editor.id,
                documentIdentifier = editor.identifier,
                fileId = editor.fileId,
                fieldPositionMap = positions,
                mode = mode,
                onFieldChange = fieldChange,
                onFocus = fieldFocus,
                onBlur = fieldBlur,
                origin = Origin.User,
                decoratorConfig = decoratorConfig,
                hideLegalVerbiage = hideLegalVerbiage,
                maxAllowedSizeMB = maxAllowedSizeMB,
                onOpenInlineSignature = openInlineEditor,
                onUpload = upload,
                onDelete = onDelete,
                onOpenInlineImage = openInlineEditor,
                onCapture = onCapture,
                showTables = showTables,
                preview = tablePreviewRows,
                showUnsupportedColumns = showUnsupportedColumns,
                showRowNumbers = showRowNumbers,
                license = license,
                singleClickRowEdit = singleClickRowEdit,
                onOpenInline = openInlineEditor,
                onOpenInlineCollection = null,
                onOpenInlineChart = openInlineEditor,
                showUnsupportedFields = showUnsupportedFields,
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        }
    }

    // Placed outside the column; only a table open inline gets filter dialogs, and collection
    // filters stay off.
    FormFilterDialogs(
        ctx = ctx,
        table = inline as? TableEditor,
        showTableFilters = showTableFilters,
        onDismissTableFilters = { showTableFilters = false },
        collection = null,
        showCollectionFilters = false,
        onDismissCollectionFilters = {},
    )
}
