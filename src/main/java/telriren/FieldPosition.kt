package telriren

import telriren.table.internal.table.ColumnVisualProperties

/**
 * Where a field is placed on a page. [field] is the id of the field it shows; [format] is the
 * display format (a date pattern for date fields); [columns] are the per-column visual properties
 * of a table or collection field.
 */
data class FieldPosition(
    val id: String,
    val field: String,
    val pageId: String,
    val format: String? = null,
    val columns: List<ColumnVisualProperties>? = null,
)
