package telriren.editors.components

import cinematic.Live
import cinematic.MutableLive
import telriren.editors.table.Origin
import telriren.events.Target
import telriren.fields.Field
import telriren.fields.FieldType
import telriren.schemas.Schema
import telriren.tools.validation.ComponentInvalid
import telriren.tools.validation.ComponentValid
import telriren.tools.validation.ComponentValidity
import telriren.tools.visibility.Visibility

/**
 * The common part of the field editors: [field] gives the properties (title, required, hidden...),
 * [component] is the model the editor is for (the field itself, or a table cell), [hook] hears
 * every change.
 */
abstract class AbstractComponentEditor<T>(
    override val component: Schema,
    val field: Field,
    initial: T,
    private val hook: ChangeHook,
) : FieldBackedEditor(field) {

    override val type: FieldType get() = this.field.type

    /**
     * stateOf runs while the object is being built and calls the overridable validityOf and
     * isEmpty. Overrides must not read subclass properties, which are not set yet.
     */
    @Suppress("LeakingThis")
    private val mutableState = MutableLive(stateOf(initial))
    override val state: Live<FieldState<T>> get() = mutableState

    /** The current value. */
    val value: T get() = mutableState.value.data

    /** Whether [value] counts as empty for a required field. */
    protected abstract fun isEmpty(value: T): Boolean

    /**
     * Only emptiness of a required field is checked here; subclasses may add more.
     */
    protected open fun validityOf(value: T): ComponentValidity =
        if (required && isEmpty(value)) ComponentInvalid(listOf("required")) else ComponentValid

    private fun stateOf(value: T) = FieldState(
        data = value,
        visibility = if (field.hidden) Visibility.Hidden else Visibility.Visible,
        validity = validityOf(value),
    )

    /**
     * Sets the value, recomputes visibility and validity, and reports the change. A user's edit
     * of a disabled field, and a value equal to the current one, change nothing.
     */
    protected fun update(value: T, origin: Origin): Boolean {
        // Disabled only blocks the user's own edits. Other origins still set the value.
        if (disabled && origin == Origin.User) return false
        // An equal value is neither stored nor reported, so hooks never see no-op changes.
        if (value == mutableState.value.data) return false
        mutableState.value = stateOf(value)
        // The state is set before the hook runs, so the hook reads the new value through json() or
        // state.
        hook.changed(this, Target.FieldUpdate, origin)
        return true
    }

    /** Takes [value] set from outside (a bulk edit wrote it into the row) without reporting it. */
    internal fun assign(value: T) {
        // Skips the disabled check, the equality check and the hook. Validity is still recomputed.
        mutableState.value = stateOf(value)
    }

    override fun toString(): String = "${this::class.simpleName}($id)"
}
