/*
 * Default content type for list items; every item yields null.
 */
package telriren.table.full.lazyrow

internal object NoItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
