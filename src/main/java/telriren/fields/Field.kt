package telriren.fields

import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.JsonObject
import telriren.Decorator
import telriren.schemas.Schema
import telriren.tooltip.ToolTip
import telriren.utils.Option as ChoiceOption

/** The kinds of field; [unknown] is any type this library does not know. */
enum class FieldType(val key: String) {
    text("text"),
    textarea("textarea"),
    number("number"),
    date("date"),
    dropdown("dropdown"),
    multiSelect("multiSelect"),
    signature("signature"),
    image("image"),
    barcode("barcode"),
    block("block"),
    chart("chart"),
    table("table"),
    collection("collection"),
    unknown("unknown");

    companion object {
        /**
         * Case-insensitive, so "TEXT" gives text. A null or unmatched key, such as "grid", gives
         * unknown rather than failing.
         */
        fun of(key: String?): FieldType = entries.firstOrNull { it.key.equals(key, ignoreCase = true) } ?: unknown
    }
}

/**
 * What an editor is made from: a document field, or for a table cell the column's properties.
 * [json] is the field's own JSON object (columns, rows, schemas, chart lines...).
 */
open class Field(
    override val id: String,
    val type: FieldType,
    val identifier: String = id,
    val title: String = "",
    val required: Boolean = false,
    val disabled: Boolean = false,
    val hidden: Boolean = false,
    val tip: ToolTip? = null,
    val decorators: List<Decorator> = emptyList(),
    val options: List<ChoiceOption> = emptyList(),
    val multi: Boolean = true,
    val timeZone: TimeZone? = null,
    val json: JsonObject = JsonObject(emptyMap()),
) : Schema {
    /**
     * Only id, type and title are shown; other properties are left out.
     */
    override fun toString(): String = "Field($id, $type, $title)"
}
