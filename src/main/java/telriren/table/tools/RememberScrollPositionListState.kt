/*
 * Keeps list scroll positions in a process-wide map keyed by string. A new list under the same key
 * can resume where the previous one stopped. When the list is disposed its position is written
 * back for the next caller.
 */
package telriren.table.tools

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Shared by all callers for the life of the process, with one entry per key.
 */
private val saveMap = mutableMapOf<String, KeyParams>()

@Composable
fun rememberScrollPositionListState(
    key: String,
    params: String? = "",
    initialFirstVisibleItemIndex: Int = 0,
    initialFirstVisibleItemScrollOffset: Int = 0
): LazyListState {

    // Empty inputs let the Saver restore state after recreation; init only runs when nothing was
    // restored.
    val scrollState = rememberSaveable(
        inputs = arrayOf(),
        saver = LazyListState.Saver,
        init = remember(key, params, initialFirstVisibleItemIndex, initialFirstVisibleItemScrollOffset) {
            {
                // The entry is used only if params match, e.g. saved "a" and asked "b" gives the
                // initial values. Null params never match, because they are stored as "".
                val res = saveMap.get(key)?.takeIf { it.params == params }
                LazyListState(
                    firstVisibleItemIndex = res?.index ?: initialFirstVisibleItemIndex,
                    firstVisibleItemScrollOffset = res?.scrollOffset ?: initialFirstVisibleItemScrollOffset
                )
            }
        }
    )
    // The position is stored when the list leaves the screen, for the next list under this key.
    DisposableEffect(key, params) {
        onDispose {
            // Overwrites any earlier entry for this key.
            saveMap[key] = KeyParams(params.orEmpty(), scrollState.firstVisibleItemIndex, scrollState.firstVisibleItemScrollOffset)
        }
    }

    return scrollState
}
