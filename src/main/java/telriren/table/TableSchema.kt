package telriren.table

import telriren.schemas.Schema

/**
 * The columns of a table. In a collection each schema is one table kind: the [root] one holds the
 * top rows, and each row of a schema holds one nested table per id in [children].
 */
class TableSchema(
    override val id: String,
    val title: String,
    val columns: List<Column>,
    val root: Boolean = true,
    val children: List<String> = emptyList(),
) : Schema {
    /**
     * Shows only the id and title, not the columns.
     */
    override fun toString(): String = "TableSchema($id, $title)"
}
