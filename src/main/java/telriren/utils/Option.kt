package telriren.utils

/** A choice of a dropdown or multi-select field; a [deleted] option is kept but not offered. */
data class Option(
    val id: String,
    val value: String,
    val deleted: Boolean = false,
)
