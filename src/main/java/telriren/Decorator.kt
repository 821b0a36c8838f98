package telriren

/** A chip shown beside a field's title; [color] is a hex colour such as "#1e88e5". */
data class Decorator(
    val icon: String?,
    val label: String?,
    val color: String?,
)

/** How decorators are shown: past [visibleLimitInFields] chips they go into one menu. */
data class DecoratorConfig(
    val visibleLimitInFields: Int = 3,
)
