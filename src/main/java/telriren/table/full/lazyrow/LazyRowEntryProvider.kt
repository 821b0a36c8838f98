package telriren.table.full.lazyrow

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.layout.IntervalList
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScope
import androidx.compose.foundation.lazy.layout.getDefaultLazyLayoutKey
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

@ExperimentalFoundationApi
@Immutable
class LazyRowEntryProvider(val intervals: IntervalList<LazyRowItemContent>) :
    LazyLayoutItemProvider {
    /**
     * Keys are absolute indices in ascending order, and toMap keeps that order, which getItemsFor
     * needs to sum offsets. All items of one interval share the same content and width.
     */
    val items =
        intervals.mapAll { index, _, item -> index to item }.toMap()

    /**
     * Dp.Hairline is zero width, so this is the plain sum of all item widths. For example, three
     * items of 100.dp give 300.dp.
     */
    val fullWidth by lazy {
        items.entries.fold(Dp.Hairline) { acc, item -> acc + item.value.width }
    }


    override val itemCount: Int = intervals.size

    override fun getContentType(index: Int): Any? =
        withLocalIntervalIndex(index) { localIndex, content ->
            content.contentType(localIndex)
        }

    override fun getIndex(key: Any): Int {
        return super.getIndex(key)
    }

    override fun getKey(index: Int): Any =
        withLocalIntervalIndex(index) { localIndex, content ->
            content.key?.invoke(localIndex) ?: getDefaultLazyLayoutKey(index)
        }

    @Composable
    override fun Item(index: Int, key: Any) {
        withLocalIntervalIndex(index) { localIndex, content ->
            content.item(localIndex)
        }
    }


    fun getItemsFor(
        scope: LazyLayoutMeasureScope,
        scrollOffset: Float,
        layoutWidth: Float
    ): List<Pair<Int, Float>> {
        var offset = 0f
        // Each item starts at the summed width of all items before it. For example, with widths
        // 50px and 50px, scrollOffset 60 and layoutWidth 100, item 0 (0..50) is skipped and the
        // result is (1, 50f).
        return items.mapNotNull { (index, item) ->
            val start = offset
            offset += scope.run { item.width.toPx() }

            val itemRange = start..offset
            val viewRange = scrollOffset..scrollOffset + layoutWidth

            // The ranges are closed, so an item whose edge only touches the viewport is still
            // included.
            if (itemRange.intersect(viewRange)) index to start else null
        }
    }

    /**
     * Calls [block] with local index of an item and its interval.
     *
     * The idea here is that the LazyItemProvider has information about the index of the item in the context of all items.
     * However, since the invoke method of the [LazyLayoutIntervalContent.Interval] only knows about
     * the context of current interval, it might throw an *IndexOutOfBoundsException* if the
     * item index from the perspective of the LazyItemProvider is greater than a local index assumed
     * by Interval itself.
     *
     *
     * @param index the absolute index of an item in the provider's context
     * @param block will be called when item with [index] was found resolving its interval and local index
     */
    private inline fun <T> withLocalIntervalIndex(
        index: Int,
        block: (Int, LazyRowItemContent) -> T,
    ): T {
        // The index must be in 0 until itemCount.
        val interval = intervals[index]
        // For example, index 5 in an interval starting at 3 gives local index 2.
        val localIntervalIndex = index - interval.startIndex

        return block(localIntervalIndex, interval.value)
    }

    private infix fun ClosedFloatingPointRange<Float>.intersect(other: ClosedFloatingPointRange<Float>): Boolean {
        return this.start <= other.endInclusive && other.start <= this.endInclusive
    }

    /**
     * Maps every item of every interval with its absolute index, its index inside the interval
     * and the interval's value.
     */
    private fun <T, R> IntervalList<out T>.mapAll(block: (Int, Int, T) -> R): List<R> =
        buildList {
            this@mapAll.forEach { interval ->
                repeat(interval.size) { sublistIndex ->
                    val itemIndex = sublistIndex + interval.startIndex
                    val sublistContent = interval.value
                    val mapped = block(itemIndex, sublistIndex, sublistContent)
                    add(mapped)
                }
            }
        }
}

/**
 * Creates a [LazyRowEntryProvider] from the intervals declared in [content]. The provider is
 * remembered until one of [keys] changes.
 */
@ExperimentalFoundationApi
@Composable
fun rememberRowEntryProvider(
    vararg keys: Any?,
    content: LazyRowEntryScope.() -> Unit
): LazyRowEntryProvider {
    // The content lambda runs only when the provider is first created or when one of the keys
    // changes.
    return remember(*keys) {
        LazyRowEntryScopeImpl()
            .apply(content)
            .run { LazyRowEntryProvider(intervals) }
    }
}
