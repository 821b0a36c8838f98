/*
 * Edits a single-choice field whose value is one Option or null. select replaces the value,
 * unselect clears it only when the ids match, and unselectAll always clears. Each passes the
 * caller's Origin on to update.
 */
package telriren.editors.dropdown

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import telriren.editors.components.AbstractComponentEditor
import telriren.editors.components.ChangeHook
import telriren.editors.table.Origin
import telriren.editors.utils.OptionSelector
import telriren.fields.Field
import telriren.schemas.Schema
import telriren.utils.Option

/** A single-choice field; the value is the selected option (written as its id). */
class DropdownEditor(
    component: Schema,
    field: Field,
    value: Option?,
    hook: ChangeHook = ChangeHook.none,
) : AbstractComponentEditor<Option?>(component, field, value, hook), OptionSelector {

    val options: List<Option> get() = this.field.options

    override fun isEmpty(value: Option?): Boolean = value == null

    override fun select(option: Option, origin: Origin) {
        update(option, origin)
    }

    /** Clears the value when [option] is the selected one. */
    override fun unselect(option: Option, origin: Origin) {
        // The ids are compared, so an equal option from another list still matches. Unselecting
        // any other option does nothing.
        if (value?.id == option.id) update(null, origin)
    }

    override fun unselectAll(origin: Origin) {
        update(null, origin)
    }

    /**
     * A selected option is written as its bare id string, and an empty field writes null.
     */
    override fun json(): JsonElement? = value?.let { JsonPrimitive(it.id) }
}
