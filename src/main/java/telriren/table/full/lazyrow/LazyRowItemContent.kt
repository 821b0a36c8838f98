/*
 * Holds an interval's shared width and index-taking lambdas for key, content type and content.
 */
package telriren.table.full.lazyrow

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

class LazyRowItemContent internal constructor(
    val width: Dp,
    val key: ((Int) -> Any?)?,
    val contentType: (Int) -> Any?,
    val item: @Composable (Int) -> Unit
)
