/*
 * Saved list position, with the params string it was saved under.
 */
package telriren.table.tools

internal data class KeyParams(val params: String = "", val index: Int, val scrollOffset: Int)
