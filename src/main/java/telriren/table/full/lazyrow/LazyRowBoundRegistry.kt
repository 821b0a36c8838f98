package telriren.table.full.lazyrow

import kotlin.math.max

/**
 * Keeps the latest width bound reported for each key and answers with the
 * largest bound currently registered (never less than zero).
 */
internal object LazyRowBoundRegistry {

    private val entries = mutableMapOf<Any, Float>()

    /**
     * Returns the largest bound across all keys, not this key's own. Negative bounds are clamped
     * to zero.
     */
    fun report(key: Any, bound: Float): Float {
        entries[key] = bound
        return max(0f, entries.values.maxOrNull() ?: 0f)
    }

    /**
     * Removing a key can lower the next reported maximum.
     */
    fun unregister(key: Any) {
        entries.remove(key)
    }
}
