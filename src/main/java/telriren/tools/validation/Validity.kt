package telriren.tools.validation

/** Marks a valid result. */
interface Valid

/** Marks an invalid result. */
interface Invalid

/** Whether a field's value is acceptable. */
sealed class ComponentValidity

/**
 * A valid result carries nothing, so one shared object is enough.
 */
data object ComponentValid : ComponentValidity(), Valid

/** [messages] say what is wrong, e.g. "required". */
data class ComponentInvalid(val messages: List<String>) : ComponentValidity(), Invalid
