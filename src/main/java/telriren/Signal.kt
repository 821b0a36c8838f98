/*
 * Sealed signals: a typed value change, a blur carrying an untyped value, or focus.
 */
package telriren

sealed interface Signal<out T> {

    data class Change<T>(val value: T) : Signal<T>

    data class Blur(val value: Any?) : Signal<Nothing>

    data object Focus : Signal<Nothing>
}
