/*
 * Models the states of a signature field, and names a url that capture can start from.
 */
package telriren.signature

sealed interface State {
    data object Empty : State

    data class Capturing(
        val url: String?,
    ) : State

    data class Preview(
        val url: String,
    ) : State

    fun toContentDescription() =
        when (this) {
            is Empty -> "empty"
            is Capturing -> "updating url from ${url}"
            is Preview -> "previewing ${url}"
        }

    /**
     * Moving to capture keeps any previewed url, and does nothing when already capturing.
     */
    fun toCapturing() =
        when (this) {
            is Empty -> Capturing(null)
            is Preview -> Capturing(url)
            is Capturing -> this
        }
}
