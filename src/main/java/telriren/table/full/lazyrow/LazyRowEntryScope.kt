package telriren.table.full.lazyrow

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * Receiver of [LazyRowEntry]'s content: each call adds one interval of items to the row.
 * An item whose width is [Dp.Unspecified] shares the space left by the fixed-width items.
 */
interface LazyRowEntryScope {

    fun control(
        key: Any,
        width: Dp,
        contentType: Any? = null,
        content: @Composable () -> Unit
    )

    fun items(
        count: Int,
        key: (Int) -> Any,
        width: Dp,
        contentType: (Int) -> Any? = NoIndexContentType,
        itemContent: @Composable (Int) -> Unit
    )

    fun <T> items(
        items: List<T>,
        key: (T & Any) -> Any,
        width: Dp,
        contentType: (T & Any) -> Any? = NoItemContentType,
        itemContent: @Composable (T & Any) -> Unit
    ) {
        // Null elements have no key, so they are left out.
        val list = items.filterNotNull()
        // Indices passed on refer to the list with nulls removed.
        this.items(list.size, { key(list[it]) }, width, { contentType(list[it]) }) { itemContent(list[it]) }
    }

    fun <T> itemsIndexed(
        items: List<T>,
        key: (Int, T & Any) -> Any,
        contentType: (Int, T & Any) -> Any? = NoIndexedItemContentType,
        itemContent: @Composable (Int, T & Any) -> Unit
    ) {
        // Every item gets an unspecified width, so they share the space left over. Indices count
        // only non-null items.
        val list = items.filterNotNull()
        this.items(
            list.size,
            { key(it, list[it]) },
            Dp.Unspecified,
            { contentType(it, list[it]) }
        ) { itemContent(it, list[it]) }
    }
}
