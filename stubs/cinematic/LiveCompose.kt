/*
 * Stand-in for the Compose helpers of the `cinematic` library (not served): they read a [Live]
 * inside a composable and recompose it on every change of the value.
 */
package cinematic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** The current value of this [Live]; the caller recomposes whenever it changes. */
@Composable
fun <S> Live<S>.watchAsState(): S {
    var state by remember(this) { mutableStateOf(value) }
    DisposableEffect(this) {
        // A change made between the first read and the watch is caught here.
        state = value
        val watcher = watchLazily { state = it }
        onDispose { watcher.stop() }
    }
    return state
}

/** Same as [watchAsState]. */
@Composable
@JvmName("rememberLiveOf")
fun <S> Live<S>.rememberLive(): S = watchAsState()

/** Same as [watchAsState], called with the [Live] as argument. */
@Composable
fun <S> rememberLive(live: Live<S>): S = live.watchAsState()
