package telriren.editors

import telriren.editors.components.ComponentEditor
import telriren.editors.table.Origin

/** An editor whose value is one [T], set as a whole. */
interface ValueBasedFieldEditor<T> : ComponentEditor {
    /**
     * The value is nullable even when T is not. A call without an origin counts as User.
     */
    fun setValue(value: T?, origin: Origin = Origin.User)
}
