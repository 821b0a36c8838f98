package telriren.table.full.lazyrow

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ModeEdit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the shared composable lambda instance used by the row components.
 *
 * The instance is created once, so callers reuse the same object instead of
 * allocating a new lambda on every recomposition.
 */
object RowComponentsSingletons {

    /**
     * The key is negative here. The icon has no content description, so accessibility services
     * skip it. The pencil is always drawn at a fixed 16 dp whatever the row height, and callers
     * share this one instance.
     */
    internal val editIcon: (Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -535322923,
            tracked = false,
        ) @Composable {
            // Small edit-pencil icon without a content description.
            Icon(
                imageVector = Icons.Default.ModeEdit,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        } as (Composer, Int) -> Unit
}
