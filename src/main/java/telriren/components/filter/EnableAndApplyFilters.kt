/*
 * Enables the wrapped table filter, applies it, then calls the completion callback, all inside one
 * suspending invocation.
 */
package telriren.components.filter

import telriren.editors.collection.TableFilter
import kotlinx.coroutines.CoroutineScope

internal class EnableAndApplyFilters(
    private val filters: TableFilter,
    private val onComplete: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        filters.enable()
        filters.apply()
        // Runs only after apply returns; an exception from enable or apply skips the callback.
        onComplete()
    }
}
