package telriren.editors.date

import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import telriren.editors.ValueBasedFieldEditor
import telriren.editors.components.AbstractComponentEditor
import telriren.editors.components.ChangeHook
import telriren.editors.components.FieldState
import telriren.editors.table.Origin
import telriren.fields.Field
import telriren.schemas.Schema

/**
 * The value is epoch milliseconds, or null when there is no date.
 */
typealias DateEditorState = FieldState<Long?>

/**
 * A date (and time) field. The value is epoch milliseconds; [timeZone] is the field's own time
 * zone, null meaning the system's.
 */
class DateEditor(
    component: Schema,
    field: Field,
    value: Long?,
    hook: ChangeHook = ChangeHook.none,
) : AbstractComponentEditor<Long?>(component, field, value, hook), ValueBasedFieldEditor<Long> {

    // Null means the system time zone is used.
    val timeZone: TimeZone? get() = this.field.timeZone

    // Unlike text, only null counts as empty here; 0 is 1970-01-01T00:00Z and is a value.
    override fun isEmpty(value: Long?): Boolean = value == null

    override fun setValue(value: Long?, origin: Origin) {
        update(value, origin)
    }

    // Written as a JSON number of milliseconds, or not written when null.
    override fun json(): JsonElement? = value?.let { JsonPrimitive(it) }
}
