package telriren.table.internal.table

/** How a field position shows one column of its table: the date [format], or [hidden]. */
data class ColumnVisualProperties(
    val id: String,
    val format: String? = null,
    val hidden: Boolean = false,
)
