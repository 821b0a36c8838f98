/*
 * Reads resource bytes or resolves resource URIs under one fixed folder, with nested objects
 * naming each resource kind.
 */
package telriren.compose.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

@OptIn(InternalResourceApi::class)
object Res {
    /**
     * The path is appended as given with no checks, so "icons/a.png" resolves to
     * composeResources/telriren.compose.generated.resources/icons/a.png.
     */
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/telriren.compose.generated.resources/$path")

    fun getUri(path: String): String = getResourceUri("composeResources/telriren.compose.generated.resources/$path")

    object drawable

    object string

    object array

    object plurals

    object font
}
