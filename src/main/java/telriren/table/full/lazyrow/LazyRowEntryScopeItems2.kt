package telriren.table.full.lazyrow

/**
 * Ignores its argument and always returns null.
 */
private object LazyRowEntryScopeItems2 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
