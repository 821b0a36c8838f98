package telriren.fields

/** An entry of the page list: a page's id and name. */
data class Option(
    val id: String,
    val name: String,
    val removeOption: Boolean,
)
