package telriren.tooltip

/** A field's tip: shown behind an info icon when [visible]. */
data class ToolTip(
    val visible: Boolean,
    val title: String,
    val description: String,
)
