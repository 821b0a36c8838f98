/*
 * Holds a field's attachments as a list that add and remove rebuild and hand to update, along with
 * the caller's Origin. The component's multi flag decides whether several files are kept. json
 * writes each file as an object.
 */
package telriren.editors.file

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import telriren.components.internal.AbstractFileComponent
import telriren.editors.components.AbstractComponentEditor
import telriren.editors.components.ChangeHook
import telriren.editors.table.Origin
import telriren.fields.Field
import telriren.utils.Attachment

/**
 * An editor of files (attachments). With [canSelectMultiple] false it holds one file at most: an
 * added file replaces the one held.
 */
abstract class AbstractFileEditor(
    override val component: AbstractFileComponent,
    field: Field,
    value: List<Attachment>,
    hook: ChangeHook,
) : AbstractComponentEditor<List<Attachment>>(component, field, value, hook) {

    fun canSelectMultiple(): Boolean = component.multi

    override fun isEmpty(value: List<Attachment>): Boolean = value.isEmpty()

    fun add(items: List<Attachment>, origin: Origin) {
        // Adding nothing returns before update is called.
        if (items.isEmpty()) return
        // With multi on, the held files stay first and new ids are appended: held [a,b] plus [b,c]
        // gives [a,b,c]. With multi off, only the last item is kept, so [x,y] gives [y].
        val next = if (canSelectMultiple()) value + items.filter { i -> value.none { it.id == i.id } } else listOf(items.last())
        update(next, origin)
    }

    fun remove(items: List<Attachment>, origin: Origin) {
        // Drops each held file whose id is in items. update is called even when nothing matched.
        update(value.filter { v -> items.none { it.id == v.id } }, origin)
    }

    override fun json(): JsonElement? = JsonArray(value.map {
        buildJsonObject {
            put("id", it.id)
            put("url", it.url)
            // fileName is written only when present, while id and url always are.
            it.fileName?.let { name -> put("fileName", JsonPrimitive(name)) }
        }
    })
}
