/*
 * Bridges a Live value into Compose State: the inline extension forwards to a published helper
 * that watches the Live while in composition, copying each update into the State.
 */
package telriren.tooling

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import cinematic.Live
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

@Composable
inline fun <S> Live<S>.watchAsScopedState(
    initialValue: S = value,
    context: CoroutineContext = EmptyCoroutineContext,
): State<S> = rememberScopedLive(this, initialValue, context)

@Composable
@PublishedApi
internal fun <S> rememberScopedLive(
    live: Live<S>,
    initialValue: S,
    context: CoroutineContext = EmptyCoroutineContext,
): State<S> = produceState(initialValue, live, context) {
    val watcher = live.watchLazily { value = it }
    // Live and context are produceState keys, so changing either stops this watcher before a new
    // one starts.
    awaitDispose { watcher.stop() }
}
