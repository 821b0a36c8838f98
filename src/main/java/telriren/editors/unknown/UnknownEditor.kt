package telriren.editors.unknown

import kotlinx.serialization.json.JsonElement
import telriren.editors.components.AbstractComponentEditor
import telriren.editors.components.ChangeHook
import telriren.fields.Field
import telriren.schemas.Schema

/**
 * The editor of a field whose type this library does not know ([typeName] is the type as
 * written); it keeps the value as it is and takes no input.
 */
class UnknownEditor(
    component: Schema,
    field: Field,
    value: JsonElement?,
    val typeName: String,
    hook: ChangeHook = ChangeHook.none,
) : AbstractComponentEditor<JsonElement?>(component, field, value, hook) {

    /**
     * Only a missing value counts as empty; any JSON, even JsonNull or an empty array, counts as
     * filled.
     */
    override fun isEmpty(value: JsonElement?): Boolean = value == null

    /**
     * Written back exactly as read.
     */
    override fun json(): JsonElement? = value
}
