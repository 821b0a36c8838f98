/*
 * Default content type for indexed items: every index yields null.
 */
package telriren.table.full.lazyrow

internal object NoIndexContentType : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? = null
}
