package telriren.table.full

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds the shared composable lambda instance used by the table entry.
 *
 * The instance is created once, so callers reuse the same object instead of
 * allocating a new lambda on every recomposition.
 */
object JoyTableEntrySingletons {

    /**
     * The key identifies this lambda to the Compose runtime, and tracked false means it never
     * captures changing state, so it needs no recomposition tracking.
     */
    internal val emptyContent: (Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 2007642601,
            tracked = false,
        ) @Composable {
            // Intentionally empty: default empty placeholder.
        } as (Composer, Int) -> Unit
}
