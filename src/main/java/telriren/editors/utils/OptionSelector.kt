package telriren.editors.utils

import telriren.editors.table.Origin
import telriren.utils.Option

/** An editor whose value is chosen from options. */
interface OptionSelector {
    /**
     * Each call names who made the change.
     */
    fun select(option: Option, origin: Origin)
    fun unselect(option: Option, origin: Origin)
    fun unselectAll(origin: Origin)
}
