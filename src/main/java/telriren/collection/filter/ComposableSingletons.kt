/*
 * Holds one shared composable lambda that draws a remove-circle icon tinted with the theme's error
 * color, so every caller reuses the same lambda instance.
 */
package telriren.collection.filter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val removeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.RemoveCircleOutline,
            "remove",
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
