package telriren.table.full.lazyrow

/**
 * Ignores both arguments and always returns null.
 */
private object LazyRowEntryScopeItemsIndexed1 : (Int, Any?) -> Nothing? {
    override fun invoke(i: Int, o: Any?): Nothing? = null
}
