package telriren.editors.number

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import telriren.editors.ValueBasedFieldEditor
import telriren.editors.components.AbstractComponentEditor
import telriren.editors.components.ChangeHook
import telriren.editors.table.Origin
import telriren.fields.Field
import telriren.schemas.Schema

/** A number field; the value is kept as a [Double]. */
class NumberEditor(
    component: Schema,
    field: Field,
    value: Double?,
    hook: ChangeHook = ChangeHook.none,
) : AbstractComponentEditor<Double?>(component, field, value, hook), ValueBasedFieldEditor<Double> {

    override fun isEmpty(value: Double?): Boolean = value == null

    /** Sets the value; NaN and infinities are not numbers a document can hold, so they clear it. */
    override fun setValue(value: Double?, origin: Origin) {
        update(value?.takeIf { it.isFinite() }, origin)
    }

    override fun json(): JsonElement? = value?.let { JsonPrimitive(it) }
}

/**
 * The number written in [text], or null when it is not one. Grouping commas are dropped
 * ("1,234.5" is 1234.5); blanks, letters and a second dot are refused.
 */
fun parseNumber(text: String): Double? {
    // Commas are dropped anywhere, e.g. " 1,234.5 " gives "1234.5", and "1,2" gives 12.
    val plain = text.trim().replace(",", "")
    if (!Regex("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?").matches(plain)) return null
    // An overflowing exponent such as "1e400" reads as infinity and is refused.
    return plain.toDoubleOrNull()?.takeIf { it.isFinite() }
}
