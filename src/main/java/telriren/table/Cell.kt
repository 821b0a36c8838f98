package telriren.table

import kotlinx.serialization.json.JsonElement
import telriren.components.internal.AbstractFileComponent
import telriren.schemas.Schema

/** One cell: the component of the editor of [column] in [row]. Its id is the column's id. */
open class Cell(val column: Column, val row: Row) : Schema {
    /**
     * Cells of one column share this id across rows. toString adds the row id to tell them apart.
     */
    override val id: String get() = column.id

    /** The cell's value as written in the document (null when empty). */
    val value: JsonElement? get() = row.cells[column.id]

    override fun toString(): String = "Cell(${row.id}, ${column.id})"
}

/** A cell of an image column. */
class FileCell(column: ImageColumn, row: Row) : Cell(column, row), AbstractFileComponent {
    /**
     * Follows the column, so every cell of a single-image column holds one image at most.
     */
    override val multi: Boolean = column.multi
}
