/*
 * Lays out one horizontally scrolled row with LazyLayout and composes only the items that overlap
 * the visible window. Items with a set width keep it, and items with an unspecified width split
 * whatever row width is left, each getting at least 200dp. Each measure pass adds up the content
 * width, reports how far it overflows the row to LazyRowBoundRegistry under a key unique to this
 * row, and sets the shared Animatable's bounds from the value the registry returns. The
 * Animatable's current value is then used as the scroll offset when picking and placing items.
 */
package telriren.table.full.lazyrow

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.layout.LazyLayout
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasurePolicy
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastForEach
import androidx.compose.ui.util.fastMap

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyRowEntry(
    horizontalState: Animatable<Float, AnimationVector1D>,
    modifier: Modifier = Modifier,
    itemHeight: Dp = 64.dp,
    vararg keys: Any,
    content: LazyRowEntryScope.() -> Unit
) {
    val provider = rememberRowEntryProvider(*keys, content = content)
    // An identity object that stays the same across recompositions and serves as this row's key in
    // the registry.
    val instanceKey = remember { Any() }

    // Keyed on horizontalState, so the registry entry is removed when the row leaves composition
    // and also whenever a different state object is passed in.
    DisposableEffect(horizontalState) {
        onDispose { LazyRowBoundRegistry.unregister(instanceKey) }
    }

    val finalModifier = modifier.clipToBounds()

    // Rebuilt only when the height, provider, key or state changes; otherwise every measure pass
    // reuses the same policy.
    val measurePolicy = remember(itemHeight, provider, instanceKey, horizontalState) {
        object : LazyLayoutMeasurePolicy {
            override fun LazyLayoutMeasureScope.measure(
                constraints: Constraints
            ): MeasureResult {
                val minFlexItemWidth = 200.dp.roundToPx()
                val maxItemHeight = itemHeight.roundToPx()
                // With unbounded width, falls back to minWidth if it is positive, otherwise to
                // room for three minimum-width flex items.
                val rowWidth = if (constraints.maxWidth == Constraints.Infinity) {
                    constraints.minWidth.takeIf { it > 0 } ?: (minFlexItemWidth * 3)
                } else constraints.maxWidth
                val rowHeight = if (constraints.maxHeight == Constraints.Infinity) {
                    constraints.minHeight.takeIf { it > 0 } ?: maxItemHeight
                } else constraints.maxHeight

                var fixedWidthSum = 0f
                var flexCount = 0

                // Items with an unspecified width share the remaining space
                provider.intervals.forEach { interval ->
                    repeat(interval.size) {
                        val item = interval.value
                        if (item.width == Dp.Unspecified) flexCount++
                        else fixedWidthSum += item.width.toPx()
                    }
                }

                // Example at density 1: rowWidth 1000 and fixedWidthSum 400 leave 600. With two
                // flex items each gets 300. With four, 600 is below 800, so each gets 200 and the
                // content grows to 1200.
                val availableFlexWidth = (rowWidth - fixedWidthSum).coerceAtLeast(0f)
                val minTotalFlexWidth = minFlexItemWidth * flexCount

                val flexItemWidth = when {
                    flexCount == 0 -> 0f
                    availableFlexWidth < minTotalFlexWidth -> minFlexItemWidth.toFloat()
                    else -> availableFlexWidth / flexCount
                }

                val totalContentWidth = fixedWidthSum + if (flexCount > 0) flexItemWidth * flexCount else 0f
                // Negative when the content is narrower than the row; it is passed to the registry
                // as is.
                val maxScroll = (totalContentWidth - rowWidth)

                // Report this row's scroll range and apply the resulting bound
                val effectiveMaxScroll = LazyRowBoundRegistry.report(instanceKey, maxScroll)
                val currentUpperBound = horizontalState.upperBound ?: 0f
                // A null upper bound counts as 0. Bounds are pushed when the registry value
                // differs from the current one, and also when both are 0.
                if (effectiveMaxScroll != currentUpperBound ||
                    (currentUpperBound == 0f && effectiveMaxScroll == 0f)) {
                    horizontalState.updateBounds(0f, effectiveMaxScroll)
                }

                // Together with horizontalState.value, this gives the visible window in content
                // coordinates.
                val viewportEnd = horizontalState.value + rowWidth

                val visibleItems = buildList {
                    var accumulatedWidth = 0f
                    var globalIndex = 0

                    provider.intervals.forEach { interval ->
                        repeat(interval.size) {
                            val item = interval.value
                            val width = if (item.width == Dp.Unspecified) flexItemWidth else item.width.toPx()
                            val startX = accumulatedWidth
                            val endX = startX + width

                            // Both comparisons are inclusive, so an item whose edge just touches
                            // the window is still composed.
                            if (endX >= horizontalState.value && startX <= viewportEnd) {
                                add(globalIndex to startX)
                            }

                            accumulatedWidth = endX
                            globalIndex++
                        }
                    }
                }

                val placeables = visibleItems.fastMap { (index, xPosition) ->
                    val intervalItem = provider.intervals[index].value
                    val itemWidth = if (intervalItem.width == Dp.Unspecified) flexItemWidth else intervalItem.width.toPx()
                    // The item is composed on demand and measured no wider than its computed
                    // width, truncated to whole pixels, and no taller than itemHeight.
                    val measuredPlaceables = compose(index).map {
                        it.measure(Constraints(maxWidth = itemWidth.toInt(), maxHeight = maxItemHeight))
                    }
                    // Only the first measured child is placed; an item that emits nothing yields
                    // null and is skipped.
                    val placeable = measuredPlaceables.firstOrNull()
                    // Converts to row-relative position, e.g. startX 450 with a scroll of 300
                    // places the item at x 150.
                    val relativeX = (xPosition - horizontalState.value).toInt()
                    IntOffset(relativeX, 0) to placeable
                }

                return layout(rowWidth, rowHeight) {
                    placeables.fastForEach { (offset, placeable) ->
                        placeable?.place(offset)
                    }
                }
            }
        }
    }

    // The provider is wrapped in a remembered lambda, so a new lambda is made only when the
    // provider changes.
    LazyLayout(
        itemProvider = remember(provider) { { provider } },
        modifier = finalModifier,
        measurePolicy = measurePolicy
    )
}
