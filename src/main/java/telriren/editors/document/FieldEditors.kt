/*
 * Turns a field and its raw JSON value into the matching editor. fieldEditorOf switches on the
 * field type and converts the value with the readers in FieldReader (asText, asNumber, asMillis,
 * asIds) or with the local attachmentsOf and linesOf. It passes hook on to each editor so that its
 * changes are reported. Conversion problems go to the problem handler under paths such as
 * field.value[2].url. Parts that cannot be read come out null, empty or dropped.
 */
package telriren.editors.document

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import telriren.IdentityGenerator
import telriren.components.internal.AbstractFileComponent
import telriren.components.internal.FileComponent
import telriren.editors.barcode.BarcodeEditor
import telriren.editors.block.BlockEditor
import telriren.editors.chart.ChartEditor
import telriren.editors.chart.ChartLine
import telriren.editors.chart.ChartPoint
import telriren.editors.collection.collectionEditorOf
import telriren.editors.components.ChangeHook
import telriren.editors.components.ComponentEditor
import telriren.editors.date.DateEditor
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.image.ImageEditor
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.number.NumberEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.tableEditorOf
import telriren.editors.text.TextEditor
import telriren.editors.text_area.TextAreaEditor
import telriren.editors.unknown.UnknownEditor
import telriren.fields.Field
import telriren.fields.FieldType
import telriren.schemas.Schema
import telriren.schemas.SchemaError
import telriren.utils.Attachment

/**
 * Makes the editor of [field] holding [value] (the value as written in the document's JSON).
 * [component] is what the editor is for: the field itself, or a table cell (for an image cell it
 * should also be an [AbstractFileComponent]). Tables and collections read their value from
 * `field.json` (its "value"). Problems with the value go to [problem]; a value
 * that cannot be read is left empty. [hook] hears every change.
 */
fun fieldEditorOf(
    component: Schema,
    field: Field,
    value: JsonElement?,
    identity: IdentityGenerator = IdentityGenerator.default,
    hook: ChangeHook = ChangeHook.none,
    path: String = "field",
    problem: ProblemHandler = {},
): ComponentEditor {
    // Every value problem is reported under this path; with the default path "field" it is
    // "field.value".
    val at = "$path.value"
    // There is no else branch, so every FieldType must be named here, and a new type needs a
    // branch of its own.
    return when (field.type) {
        FieldType.text -> TextEditor(component, field, value.asText(at, problem), hook)
        FieldType.textarea -> TextAreaEditor(component, field, value.asText(at, problem), hook)
        FieldType.barcode -> BarcodeEditor(component, field, value.asText(at, problem), hook)
        // Signature and block values are read as plain text, like the text types above.
        FieldType.signature -> SignatureEditor(component, field, value.asText(at, problem), hook)
        FieldType.block -> BlockEditor(component, field, value.asText(at, problem), hook)
        // Besides JSON numbers, numeric strings are accepted and go through parseNumber.
        FieldType.number -> NumberEditor(component, field, value.asNumber(at, problem), hook)
        FieldType.date -> DateEditor(component, field, value.asMillis(at, problem), hook)
        // The stored id is matched against field.options. An id with no matching option is
        // reported, and the editor then starts empty.
        FieldType.dropdown -> DropdownEditor(component, field, value.asText(at, problem)?.let { id ->
            field.options.firstOrNull { it.id == id } ?: run { problem(SchemaError(at, "no option `$id`")); null }
        }, hook)
        // Unknown ids are reported and dropped. When field.multi is false, only the first match is
        // kept: [a, x, b] with x unknown gives [a, b] when multi, and [a] otherwise.
        FieldType.multiSelect -> MultiSelectEditor(component, field, value.asIds(at, problem).mapNotNull { id ->
            field.options.firstOrNull { it.id == id } ?: run { problem(SchemaError(at, "no option `$id`")); null }
        }.let { if (field.multi) it else it.take(1) }, hook)
        // An image needs a file component. A component that already is one is used as it is;
        // otherwise a FileComponent is made from the component's id and field.multi.
        FieldType.image -> ImageEditor(
            component as? AbstractFileComponent ?: FileComponent(component.id, field.multi),
            field, attachmentsOf(value, identity, at, problem), hook,
        )
        FieldType.chart -> ChartEditor(component, field, linesOf(value, identity, at, problem), hook, identity)
        // Neither value, path nor problem is passed here, so these two types report no value
        // problems through this call; identity::generate is given for making new ids.
        FieldType.table -> tableEditorOf(field, hook, identity::generate)
        FieldType.collection -> collectionEditorOf(field, hook, identity::generate)
        // Keeps the raw value unless it is JSON null, together with the type name as written in
        // field.json, falling back to "" when it is absent or not a primitive.
        FieldType.unknown -> UnknownEditor(component, field, value?.takeIf { it !is JsonNull }, (field.json["type"] as? JsonPrimitive)?.content ?: "", hook)
    }
}

/**
 * Accepts either a list or a single item, which is wrapped in a list. An object needs a url and
 * keeps its id (or gets a new one) and its fileName. A string item becomes an attachment with that
 * url and a new id.
 */
private fun attachmentsOf(value: JsonElement?, identity: IdentityGenerator, path: String, problem: ProblemHandler): List<Attachment> {
    val items = when (value) {
        // An absent value or a JSON null means no attachments and reports nothing.
        null, is JsonNull -> return emptyList()
        is JsonArray -> value
        else -> JsonArray(listOf(value))
    }
    // Paths use the index in the input list, so for [ok, [], ok] the problem is reported at
    // value[1] and two attachments are made.
    return items.mapIndexedNotNull { i, e ->
        when (e) {
            is JsonObject -> e.string("url", "$path[$i]", problem)?.let { url ->
                Attachment(
                    id = e.string("id", "$path[$i]", problem) ?: identity.generate(),
                    url = url,
                    fileName = e.string("fileName", "$path[$i]", problem),
                )
            } ?: run { problem(SchemaError("$path[$i].url", "is missing")); null }
            is JsonPrimitive -> if (e.isString) Attachment(identity.generate(), e.content) else null
            else -> { problem(SchemaError("$path[$i]", "must be an attachment")); null }
        }
    }
}

/**
 * Reads a list of line objects. Each line keeps its id or gets a new one, and its title defaults
 * to empty. Each point also keeps or gets an id, and an x or y that is missing or not numeric is
 * reported and set to 0.0.
 */
private fun linesOf(value: JsonElement?, identity: IdentityGenerator, path: String, problem: ProblemHandler): List<ChartLine> {
    if (value == null || value is JsonNull) return emptyList()
    // A value that is not a list is reported once, and the chart starts with no lines.
    if (value !is JsonArray) { problem(SchemaError(path, "must be a list of lines")); return emptyList() }
    return value.mapIndexedNotNull { i, e ->
        if (e !is JsonObject) { problem(SchemaError("$path[$i]", "must be a line")); return@mapIndexedNotNull null }
        // Each line's problems are reported under its own index, and its points are reported under
        // p.points[j].
        val p = "$path[$i]"
        ChartLine(
            id = e.string("id", p, problem) ?: identity.generate(),
            title = e.string("title", p, problem) ?: "",
            points = e.objects("points", p, problem).map { (pp, o) ->
                ChartPoint(
                    id = o.string("id", pp, problem) ?: identity.generate(),
                    x = (o["x"] as? JsonPrimitive)?.doubleOrNull ?: run { problem(SchemaError("$pp.x", "must be a number")); 0.0 },
                    y = (o["y"] as? JsonPrimitive)?.doubleOrNull ?: run { problem(SchemaError("$pp.y", "must be a number")); 0.0 },
                    label = o.string("label", pp, problem) ?: "",
                )
            },
        )
    }
}
