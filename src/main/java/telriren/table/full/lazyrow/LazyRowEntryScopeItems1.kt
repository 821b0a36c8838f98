package telriren.table.full.lazyrow

/**
 * Ignores its index and always returns null.
 */
private object LazyRowEntryScopeItems1 : (Int) -> Nothing? {
    override fun invoke(it: Int): Nothing? = null
}
