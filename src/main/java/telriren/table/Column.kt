package telriren.table

import telriren.fields.FieldType
import telriren.schemas.Schema
import telriren.utils.Option

/**
 * A column of a table schema. Its kind says which editor the column's cells get: [type] is the
 * field type of that editor.
 */
abstract class Column(
    override val id: String,
    val title: String,
    val type: FieldType,
    val required: Boolean = false,
    val hidden: Boolean = false,
) : Schema {
    /**
     * Uses the runtime class name, e.g. "TextColumn(c1, Name)" for a TextColumn with id c1 and
     * title Name.
     */
    override fun toString(): String = "${this::class.simpleName}($id, $title)"
}

/**
 * The plain column kinds differ only in the FieldType they pass, which picks the editor of their
 * cells.
 */
class TextColumn(id: String, title: String, required: Boolean = false, hidden: Boolean = false) :
    Column(id, title, FieldType.text, required, hidden)

class TextAreaColumn(id: String, title: String, required: Boolean = false, hidden: Boolean = false) :
    Column(id, title, FieldType.textarea, required, hidden)

class NumberColumn(id: String, title: String, required: Boolean = false, hidden: Boolean = false) :
    Column(id, title, FieldType.number, required, hidden)

/** A date column; [format] is the column's display format (e.g. "MM/DD/YYYY"), null for the default. */
class DateColumn(
    id: String,
    title: String,
    required: Boolean = false,
    hidden: Boolean = false,
    val format: String? = null,
) : Column(id, title, FieldType.date, required, hidden)

/**
 * With no options given, the column's cells have nothing to choose from.
 */
class DropdownColumn(
    id: String,
    title: String,
    required: Boolean = false,
    hidden: Boolean = false,
    val options: List<Option> = emptyList(),
) : Column(id, title, FieldType.dropdown, required, hidden)

/** A multi-select column; with [multi] false its cells hold one option at most. */
class MultiSelectColumn(
    id: String,
    title: String,
    required: Boolean = false,
    hidden: Boolean = false,
    val options: List<Option> = emptyList(),
    val multi: Boolean = true,
) : Column(id, title, FieldType.multiSelect, required, hidden)

/**
 * Signature cells are edited through JoySignatureCell, and their value is a PNG data url or empty.
 */
class SignatureColumn(id: String, title: String, required: Boolean = false, hidden: Boolean = false) :
    Column(id, title, FieldType.signature, required, hidden)

/** An image column; with [multi] false its cells hold one image at most. */
class ImageColumn(
    id: String,
    title: String,
    required: Boolean = false,
    hidden: Boolean = false,
    val multi: Boolean = true,
) : Column(id, title, FieldType.image, required, hidden)

class BarcodeColumn(id: String, title: String, required: Boolean = false, hidden: Boolean = false) :
    Column(id, title, FieldType.barcode, required, hidden)

/** A block column: its cells show [value] (the column's text) unless the row holds its own. */
class BlockColumn(
    id: String,
    title: String,
    hidden: Boolean = false,
    val value: String? = null,
) : Column(id, title, FieldType.block, false, hidden)
