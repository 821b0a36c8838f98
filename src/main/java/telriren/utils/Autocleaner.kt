package telriren.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import telriren.editors.ValueBasedFieldEditor
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * R E M E M B E R   A U T O   C L E A N E R
 *
 * While the returned state is false, the value is written back to the editor
 * after one second and the state is reset to true.
 */

@Composable
fun <T> ValueBasedFieldEditor<T>.rememberAutoCleaner(value: T?) = remember {
    mutableStateOf<Boolean>(true)
}.apply {
    var task: Job? = null
    // The effect restarts whenever the flag or the incoming value changes, which cancels the
    // running coroutine and with it any pending delayed write.
    LaunchedEffect(this.value, key2 = value) {
        fun dispatch() {
            task?.cancel()
            // Only the most recent write survives: a value changing within the second restarts the
            // delay, so the editor receives just the last one.
            task = launch {
                delay(1.seconds)
                setValue(value)
                this@apply.value = true
            }
        }
        // A true flag means nothing is pending, so no write is scheduled.
        when (this@apply.value) {
            true -> { /* Do nothing. */ }
            else -> dispatch()
        }
    }
}
