/*
 * Holds the text value shared by the text-valued editors: a nullable string that is checked for
 * emptiness, set through the base class's update, and written to JSON as a string.
 */
package telriren.editors.components

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import telriren.editors.ValueBasedFieldEditor
import telriren.editors.table.Origin
import telriren.fields.Field
import telriren.schemas.Schema

/** An editor whose value is text: text, text area and barcode. */
abstract class AbstractCompStringEditor(
    component: Schema,
    field: Field,
    value: String?,
    hook: ChangeHook,
) : AbstractComponentEditor<String?>(component, field, value, hook), ValueBasedFieldEditor<String> {

    /**
     * Whitespace-only text counts as empty, so a required field holding only spaces is invalid.
     */
    override fun isEmpty(value: String?): Boolean = value.isNullOrBlank()

    /**
     * Goes through update, so a user's edit of a disabled field is dropped, and so is a value
     * equal to the current one.
     */
    override fun setValue(value: String?, origin: Origin) {
        update(value, origin)
    }

    /**
     * Null gives no element, so DocumentEditor.toJson leaves the field's "value" key out; any
     * other text, blank included, is written as a JSON string.
     */
    override fun json(): JsonElement? = value?.let { JsonPrimitive(it) }
}
