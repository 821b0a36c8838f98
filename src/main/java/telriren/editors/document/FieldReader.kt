/*
 * Reads document JSON into typed values, collecting problems rather than stopping at them. The
 * JsonObject helpers (string, boolean, objects) each read one key and report a wrong shape under
 * path.key. readField builds a Field from these helpers and gives a default for every missing key.
 * The JsonElement readers (asText, asNumber, asMillis, asIds) convert a field's value for
 * fieldEditorOf. In all of these, a missing key and JSON null both mean absent, and the helpers
 * themselves do not report them.
 */
package telriren.editors.document

import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import telriren.Decorator
import telriren.IdentityGenerator
import telriren.fields.Field
import telriren.fields.FieldType
import telriren.schemas.SchemaError
import telriren.tooltip.ToolTip
import telriren.utils.Option

/** Receives each problem found in a document's structure. */
typealias ProblemHandler = (SchemaError) -> Unit

/**
 * A non-string primitive such as 42 is reported, but its text "42" is still returned. Arrays and
 * objects give null.
 */
internal fun JsonObject.string(key: String, path: String, problem: ProblemHandler): String? = when (val v = this[key]) {
    null, is JsonNull -> null
    is JsonPrimitive -> if (v.isString) v.content else { problem(SchemaError("$path.$key", "must be a string")); v.content }
    else -> { problem(SchemaError("$path.$key", "must be a string")); null }
}

/**
 * A primitive that booleanOrNull cannot read is reported and gives null, so the caller falls back
 * to its default.
 */
internal fun JsonObject.boolean(key: String, path: String, problem: ProblemHandler): Boolean? = when (val v = this[key]) {
    null, is JsonNull -> null
    is JsonPrimitive -> v.booleanOrNull ?: run { problem(SchemaError("$path.$key", "must be true or false")); null }
    else -> { problem(SchemaError("$path.$key", "must be true or false")); null }
}

/**
 * Items that are not objects are reported and dropped. Each kept object is paired with its own
 * path, so path field with key options gives field.options[2] for use in nested reports.
 */
internal fun JsonObject.objects(key: String, path: String, problem: ProblemHandler): List<Pair<String, JsonObject>> =
    when (val v = this[key]) {
        null, is JsonNull -> emptyList()
        is JsonArray -> v.mapIndexedNotNull { i, e ->
            if (e is JsonObject) "$path.$key[$i]" to e
            else { problem(SchemaError("$path.$key[$i]", "must be an object")); null }
        }
        else -> { problem(SchemaError("$path.$key", "must be a list")); emptyList() }
    }

/**
 * Reads a field (or a table column, which has the same keys) from its JSON object: id, identifier,
 * type, title, required, disabled, hidden, tip, decorators, options, multi, timeZone. Each problem
 * goes to [problem]; a missing id is made by [identity].
 */
fun readField(
    json: JsonObject,
    identity: IdentityGenerator = IdentityGenerator.default,
    path: String = "field",
    problem: ProblemHandler = {},
): Field {
    // A missing id is reported and also replaced by a new one from identity. The identifier below
    // falls back to this id.
    val id = json.string("id", path, problem) ?: identity.generate().also { problem(SchemaError("$path.id", "is missing")) }
    val typeName = json.string("type", path, problem)
    // A missing type is reported, but reading goes on, and FieldType.of receives null.
    if (typeName == null) problem(SchemaError("$path.type", "is missing"))
    // An object tip defaults to visible, with an empty title and description. Any other kind of
    // value is reported and gives no tip.
    val tip = when (val t = json["tip"]) {
        null, is JsonNull -> null
        is JsonObject -> ToolTip(
            visible = t.boolean("visible", "$path.tip", problem) ?: true,
            title = t.string("title", "$path.tip", problem) ?: "",
            description = t.string("description", "$path.tip", problem) ?: "",
        )
        else -> { problem(SchemaError("$path.tip", "must be an object")); null }
    }
    val decorators = json.objects("decorators", path, problem).map { (p, d) ->
        Decorator(icon = d.string("icon", p, problem), label = d.string("label", p, problem), color = d.string("color", p, problem))
    }
    // Options marked deleted are kept, with deleted set to true. A missing option id is reported
    // and generated.
    val options = json.objects("options", path, problem).map { (p, o) ->
        Option(
            id = o.string("id", p, problem) ?: identity.generate().also { problem(SchemaError("$p.id", "is missing")) },
            value = o.string("value", p, problem) ?: "",
            deleted = o.boolean("deleted", p, problem) ?: false,
        )
    }
    // A zone name that TimeZone.of rejects is caught and reported, and the field then has no zone
    // of its own.
    val timeZone = json.string("timeZone", path, problem)?.let { zone ->
        runCatching { TimeZone.of(zone) }.getOrElse { problem(SchemaError("$path.timeZone", "unknown time zone `$zone`")); null }
    }
    // Every flag defaults to false except multi, which defaults to true. The whole JSON object is
    // kept as json, so later code can read keys not modelled here.
    return Field(
        id = id,
        type = FieldType.of(typeName),
        identifier = json.string("identifier", path, problem) ?: id,
        title = json.string("title", path, problem) ?: "",
        required = json.boolean("required", path, problem) ?: false,
        disabled = json.boolean("disabled", path, problem) ?: false,
        hidden = json.boolean("hidden", path, problem) ?: false,
        tip = tip,
        decorators = decorators,
        options = options,
        multi = json.boolean("multi", path, problem) ?: true,
        timeZone = timeZone,
        json = json,
    )
}

/** A JSON value as a string, or null (with a problem) when it is not one. */
internal fun JsonElement?.asText(path: String, problem: ProblemHandler): String? = when (this) {
    // A non-string primitive is reported, but its text is still returned as the value.
    null, is JsonNull -> null
    is JsonPrimitive -> content.also { if (!isString) problem(SchemaError(path, "must be a string")) }
    else -> { problem(SchemaError(path, "must be a string")); null }
}

/** A JSON value as a number: a number, or a string holding one ("1,234.5" is 1234.5). */
internal fun JsonElement?.asNumber(path: String, problem: ProblemHandler): Double? = when (this) {
    // Strings are parsed by parseNumber. A JSON number must be finite, so 1e999, which reads as
    // infinity, is reported and gives null.
    null, is JsonNull -> null
    is JsonPrimitive -> (if (isString) telriren.editors.number.parseNumber(content) else doubleOrNull?.takeIf { it.isFinite() })
        ?: run { problem(SchemaError(path, "must be a number")); null }
    else -> { problem(SchemaError(path, "must be a number")); null }
}

/** A JSON value as epoch milliseconds: a number, or an ISO-8601 instant. */
@OptIn(kotlin.time.ExperimentalTime::class)
internal fun JsonElement?.asMillis(path: String, problem: ProblemHandler): Long? = when (this) {
    null, is JsonNull -> null
    is JsonPrimitive -> (if (isString) {
        // A string is tried first as whole milliseconds ("123" gives 123) and then as an ISO-8601
        // instant. If both fail, the result is null and the problem is reported.
        content.toLongOrNull() ?: runCatching { kotlin.time.Instant.parse(content).toEpochMilliseconds() }.getOrNull()
    } else {
        // A fractional number is truncated toward zero by toLong, so 1.9 gives 1.
        longOrNull ?: doubleOrNull?.toLong()
    }) ?: run { problem(SchemaError(path, "must be a date (epoch milliseconds)")); null }
    else -> { problem(SchemaError(path, "must be a date (epoch milliseconds)")); null }
}

/** The ids in a JSON value: a list of strings, or one string. */
internal fun JsonElement?.asIds(path: String, problem: ProblemHandler): List<String> = when (this) {
    // A single string becomes a one-item list. List items are read with asText at their own index:
    // a number item is reported but kept as its text, while an array or object item is reported
    // and dropped.
    null, is JsonNull -> emptyList()
    is JsonArray -> mapIndexedNotNull { i, e -> e.asText("$path[$i]", problem) }
    is JsonPrimitive -> listOfNotNull(asText(path, problem))
    else -> { problem(SchemaError(path, "must be a list of ids")); emptyList() }
}
