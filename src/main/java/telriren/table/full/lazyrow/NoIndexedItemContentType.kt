/*
 * Default content type for indexed list items; it always returns null.
 */
package telriren.table.full.lazyrow

internal object NoIndexedItemContentType : (Int, Any?) -> Nothing? {
    override fun invoke(index: Int, item: Any?): Nothing? = null
}
