/*
 * Renders the filter panels of a form's table and collection editors as dialogs, each shown only
 * while its editor is present and its show flag is set. The two branches are independent, and each
 * passes the same caller callback to both the dialog's dismiss request and the panel's close
 * button. Scanning is wired by building a suspend lambda per form context that forwards a
 * placeholder cell event to the form's capture handler and turns its result into the scanned text.
 */
package telriren.form

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import cinematic.watchAsState
import telriren.ComponentEvent
import telriren.collection.telrirenDialogProperty
import telriren.components.filter.CollectionFilterView
import telriren.components.filter.TableFilterView
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.table.TableEditor
import telriren.editors.table.TableFilterState
import telriren.table.TableSchema

/**
 * Shows the table and collection filter panels as dialogs.
 * Barcode scanning inside a filter is offered only when the form has an `onCapture` handler.
 */
@Composable
fun FormFilterDialogs(
    ctx: FormContext,
    table: TableEditor?,
    showTableFilters: Boolean,
    onDismissTableFilters: () -> Unit,
    collection: CollectionEditor?,
    showCollectionFilters: Boolean,
    onDismissCollectionFilters: () -> Unit
) {
    // Nothing here clears showTableFilters, so the dialog stays open until the caller's dismiss
    // callback sets it false.
    if (table != null && showTableFilters) {
        // The watched filter state is read only inside this branch, so it is observed only while
        // the table dialog is shown.
        val tableFilterState: TableFilterState = table.filters.state.watchAsState()
        Dialog(
            onDismissRequest = onDismissTableFilters,
            properties = telrirenDialogProperty
        ) {
            // The position is looked up by the table component's id, not by table.id.
            TableFilterView(
                id = table.id,
                filters = table.filters,
                position = ctx.fieldPositionMap[table.component.id],
                tableFilterState = tableFilterState,
                modifier = Modifier.fillMaxWidth(),
                onCapture = if (ctx.onCapture != null) {
                    // Keyed on ctx, so recompositions with the same context reuse one lambda and a
                    // new context builds a fresh one that reads the new page, document and file
                    // ids.
                    remember(ctx) {
                        // The schema argument is ignored, and a null result from onCapture becomes
                        // an empty string, so the filter always receives text.
                        val onScan: suspend (TableSchema) -> String = { _ ->
                            // A filter has no real field, so a placeholder cell event is sent to onCapture
                            val syntheticEvent = ComponentEvent.CellEvent<AbstractCompStringEditor>(
                                null, ctx.page, null, null, null, ctx.documentId, ctx.documentIdentifier,
                                "filter-barcode-id", "field_filter-barcode-id",
                                fileId = ctx.fileId,
                                fieldPositionId = ""
                            )
                            ctx.onCapture(syntheticEvent) ?: ""
                        }
                        onScan
                    }
                } else null,
                onClose = onDismissTableFilters
            )
        }
    }

    // This check does not depend on the table branch, so both dialogs render at once if both flags
    // are true.
    if (collection != null && showCollectionFilters) {
        Dialog(
            onDismissRequest = onDismissCollectionFilters,
            properties = telrirenDialogProperty
        ) {
            // Unlike the table panel, this view gets no watched filter state and no field
            // position.
            CollectionFilterView(
                id = collection.id,
                filters = collection.filters,
                modifier = Modifier.fillMaxWidth(),
                onCapture = if (ctx.onCapture != null) {
                    // Same keying as the table case: one lambda per ctx, built only when onCapture
                    // is set.
                    remember(ctx) {
                        val onScan: suspend (TableSchema) -> String = { _ ->
                            // A filter has no real field, so a placeholder cell event is sent to onCapture
                            val syntheticEvent = ComponentEvent.CellEvent<AbstractCompStringEditor>(
                                null, ctx.page, null, null, null, ctx.documentId, ctx.documentIdentifier,
                                "filter-barcode-id", "field_filter-barcode-id",
                                fileId = ctx.fileId,
                                fieldPositionId = ""
                            )
                            ctx.onCapture(syntheticEvent) ?: ""
                        }
                        onScan
                    }
                } else null,
                onClose = onDismissCollectionFilters
            )
        }
    }
}
