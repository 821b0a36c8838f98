/*
 * Edits a signature held as an optional string. A blank string counts as empty and is stored as
 * null, so the value is either null or non-blank.
 */
package telriren.editors.signature

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import telriren.editors.ValueBasedFieldEditor
import telriren.editors.components.AbstractComponentEditor
import telriren.editors.components.ChangeHook
import telriren.editors.table.Origin
import telriren.fields.Field
import telriren.schemas.Schema

/** A signature field; the value is the drawing as a PNG data URL (or an image URL). */
class SignatureEditor(
    component: Schema,
    field: Field,
    value: String?,
    hook: ChangeHook = ChangeHook.none,
) : AbstractComponentEditor<String?>(component, field, value, hook), ValueBasedFieldEditor<String> {

    override fun isEmpty(value: String?): Boolean = value.isNullOrBlank()

    override fun setValue(value: String?, origin: Origin) {
        update(value?.takeIf { it.isNotBlank() }, origin)
    }

    /**
     * The string is written unchanged, and null writes nothing.
     */
    override fun json(): JsonElement? = value?.let { JsonPrimitive(it) }
}
