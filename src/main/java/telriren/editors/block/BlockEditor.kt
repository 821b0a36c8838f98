/*
 * Holds a block's text as the editor's value: null or whitespace-only text counts as empty, and
 * the text is written out as a JSON string.
 */
package telriren.editors.block

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import telriren.editors.components.AbstractComponentEditor
import telriren.editors.components.ChangeHook
import telriren.fields.Field
import telriren.schemas.Schema

/** A block of text shown in the form; it takes no input. */
class BlockEditor(
    component: Schema,
    field: Field,
    value: String?,
    hook: ChangeHook = ChangeHook.none,
) : AbstractComponentEditor<String?>(component, field, value, hook) {

    override fun isEmpty(value: String?): Boolean = value.isNullOrBlank()

    /**
     * A null value gives no JSON element at all, not a JSON null.
     */
    override fun json(): JsonElement? = value?.let { JsonPrimitive(it) }
}
