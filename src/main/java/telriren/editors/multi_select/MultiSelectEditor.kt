package telriren.editors.multi_select

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import telriren.editors.components.AbstractComponentEditor
import telriren.editors.components.ChangeHook
import telriren.editors.components.FieldState
import telriren.editors.table.Origin
import telriren.editors.utils.OptionSelector
import telriren.fields.Field
import telriren.schemas.Schema
import telriren.utils.Option

typealias MultiSelectEditorState = FieldState<List<Option>>

/**
 * A field of several choices, or of one when the field is single ([canSelectMultiple] false).
 * The value is the selected options in the order of [options] (written as their ids).
 */
class MultiSelectEditor(
    component: Schema,
    field: Field,
    value: List<Option>,
    hook: ChangeHook = ChangeHook.none,
) : AbstractComponentEditor<List<Option>>(component, field, value, hook), OptionSelector {

    val options: List<Option> get() = this.field.options

    fun canSelectMultiple(): Boolean = field.multi

    override fun isEmpty(value: List<Option>): Boolean = value.isEmpty()

    /** [chosen] in the order of [options]; chosen options that are not in [options] go last. */
    private fun ordered(chosen: List<Option>): List<Option> {
        // Options are ordered as in the field, and chosen ids that are not among the options are
        // appended once each. E.g. options [a, b, c] with chosen [c, x, a] gives [a, c, x].
        val known = options.filter { o -> chosen.any { it.id == o.id } }
        return known + chosen.filter { c -> known.none { it.id == c.id } }.distinctBy { it.id }
    }

    override fun select(option: Option, origin: Origin) {
        // A single field replaces its choice. A multiple field ignores an option that is already
        // selected, so no update is made.
        if (!canSelectMultiple()) update(listOf(option), origin)
        else if (value.none { it.id == option.id }) update(ordered(value + option), origin)
    }

    override fun unselect(option: Option, origin: Origin) {
        // Matched by id. Removing an option that is not selected still calls update with the same
        // list.
        update(value.filter { it.id != option.id }, origin)
    }

    override fun unselectAll(origin: Origin) {
        update(emptyList(), origin)
    }

    /** Clears the selection (a user's edit). */
    fun clear() = unselectAll(Origin.User)

    /**
     * Selects exactly the options with these ids (a user's edit); unknown ids are dropped and a
     * single field keeps only the first id.
     */
    fun setData(ids: List<String>) {
        val wanted = if (canSelectMultiple()) ids else ids.take(1)
        // An id that is missing from the options is kept when it is in the current value. Ids
        // found in neither are dropped.
        val chosen = wanted.mapNotNull { id -> options.firstOrNull { it.id == id } ?: value.firstOrNull { it.id == id } }
        update(ordered(chosen), Origin.User)
    }

    // An empty selection writes [], not null.
    override fun json(): JsonElement? = JsonArray(value.map { JsonPrimitive(it.id) })
}
