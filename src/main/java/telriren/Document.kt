package telriren

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** A document as JSON (the format is described in the README). */
class Document(val json: JsonObject) {

    /**
     * Equality follows the JSON content, so two documents parsed from the same text are equal. The
     * hash agrees with this.
     */
    override fun equals(other: Any?): Boolean = other is Document && other.json == json

    override fun hashCode(): Int = json.hashCode()

    override fun toString(): String = json.toString()

    companion object {
        /** Reads a document from JSON text; throws when the text is not a JSON object. */
        fun parse(text: String): Document = Document(Json.parseToJsonElement(text).jsonObject)
    }
}
