package telriren

/** A page of the document; its fields are placed on it by field positions. */
data class Page(
    val id: String,
    val name: String,
)
