/*
 * Supplies the parts of ComponentEditor that come from a Field. The plain properties are read from
 * that field on each access. Decorators are put into a Live once, when the editor is built. Focus
 * is a Live flag of its own that focus and blur set.
 */
package telriren.editors.components

import cinematic.Live
import cinematic.MutableLive
import telriren.Decorator
import telriren.fields.Field
import telriren.tooltip.ToolTip

/** What every editor takes from its [properties] field: ids, title, tip, flags and decorators; and its focus. */
abstract class FieldBackedEditor(private val properties: Field) : ComponentEditor {

    /**
     * These getters read the field anew on every call, so they hold no copy of their own.
     */
    override val id: String get() = properties.id
    override val identifier: String get() = properties.identifier
    override val title: String get() = properties.title
    override val tip: ToolTip? get() = properties.tip
    override val required: Boolean get() = properties.required
    override val disabled: Boolean get() = properties.disabled

    /**
     * Built once from the field's decorators, and typed as read-only; nothing in this class
     * changes it afterward.
     */
    override val decorators: Live<List<Decorator>> = MutableLive(properties.decorators)

    /**
     * Starts unfocused; only focus and blur change it.
     */
    private val mutableFocused = MutableLive(false)
    override val focused: Live<Boolean> get() = mutableFocused

    override fun focus() {
        mutableFocused.value = true
    }

    override fun blur() {
        mutableFocused.value = false
    }
}
