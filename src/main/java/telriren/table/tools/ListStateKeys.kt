/*
 * Constant key names, one for a collection and one for a table.
 */
package telriren.table.tools

object ListStateKeys {
    const val COLLECTION = "collection"
    const val TABLE = "table"
}
