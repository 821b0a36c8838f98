/*
 * Gathers row entries declared through LazyRowEntryScope into an interval list, readable through
 * intervals. Each call appends one interval in call order, so later entries get higher absolute
 * indices. The generic items and itemsIndexed overloads just forward to the scope's default
 * implementations.
 */
package telriren.table.full.lazyrow

import androidx.compose.foundation.lazy.layout.IntervalList
import androidx.compose.foundation.lazy.layout.MutableIntervalList
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

class LazyRowEntryScopeImpl : LazyRowEntryScope {
    private val _intervals = MutableIntervalList<LazyRowItemContent>()

    val intervals: IntervalList<LazyRowItemContent> = _intervals

    override fun control(
        key: Any,
        width: Dp,
        contentType: Any?,
        content: @Composable () -> Unit
    ) {

        // Adds a one-item interval whose lambdas ignore the local index, which is always 0, and
        // return the captured key and contentType.
        _intervals.addInterval(
            1,
            LazyRowItemContent(
                width,
                { key },
                { contentType },
                { content() }
            )
        )
    }

    override fun items(
        count: Int,
        key: (Int) -> Any,
        width: Dp,
        contentType: (Int) -> Any?,
        itemContent: @Composable (Int) -> Unit
    ) {
        // All count items share this one width, and key and contentType receive the index within
        // this interval, from 0 until count.
        _intervals.addInterval(
            count,
            LazyRowItemContent(width, key, contentType, itemContent)
        )
    }

    override fun <T> items(
        items: List<T>,
        key: (T & Any) -> Any,
        width: Dp,
        contentType: (T & Any) -> Any?,
        itemContent: @Composable (T & Any) -> Unit
    ) {
        super.items(items, key, width, contentType, itemContent)
    }

    override fun <T> itemsIndexed(
        items: List<T>,
        key: (Int, T & Any) -> Any,
        contentType: (Int, T & Any) -> Any?,
        itemContent: @Composable (Int, T & Any) -> Unit
    ) {
        super.itemsIndexed(items, key, contentType, itemContent)
    }
}
