/*
 * Converts a kotlinx JSON object into nested plain Kotlin maps, lists and scalars by recursing
 * through each element.
 */
package telriren.utils

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** The object as plain Kotlin values: strings, booleans, Long or Double, lists, maps and null. */
fun JsonObject.toMap(): Map<String, Any?> = entries.associate { (k, v) -> k to v.toPlain() }

/**
 * Objects and arrays convert each child in turn, so nesting depth follows the input.
 */
private fun JsonElement.toPlain(): Any? = when (this) {
    is JsonNull -> null
    is JsonObject -> toMap()
    is JsonArray -> map { it.toPlain() }
    is JsonPrimitive -> when {
        // A quoted "5" stays the String "5". An unquoted 5 becomes Long 5, 2.5 becomes Double 2.5,
        // and true becomes Boolean true.
        isString -> content
        else -> booleanOrNull ?: longOrNull ?: doubleOrNull ?: content
    }
}
