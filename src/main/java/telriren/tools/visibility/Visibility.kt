/*
 * Names two display states, Visible and Hidden.
 */
package telriren.tools.visibility

enum class Visibility {
    Visible,
    Hidden,
}
