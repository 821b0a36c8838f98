package telriren.editors.document

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import telriren.Document
import telriren.ErrorHandler
import telriren.FieldPosition
import telriren.IdentityGenerator
import telriren.Page
import telriren.editors.unknown.UnknownEditor
import telriren.events.ChangeEvent
import telriren.noOpErrorHandler
import telriren.schemas.SchemaError
import telriren.table.internal.table.ColumnVisualProperties
import wisdom.ResolutionResourceBuilder

/** Opens a [Document]; see the JSON `editorOf`. */
fun editorOf(
    document: Document,
    validateSchema: Boolean = true,
    identity: IdentityGenerator = IdentityGenerator.default,
    layout: LayoutConfig = LayoutConfig.convenientMobile(),
    functions: ((ResolutionResourceBuilder) -> Unit)? = null,
    onError: ErrorHandler = noOpErrorHandler,
    onChange: ((DocumentEditor, ChangeEvent) -> Unit)? = null,
): DocumentEditor = open(document.json, validateSchema, identity, layout, functions, onError, onChange)

/**
 * Opens a document written as JSON text. With [validateSchema] each problem in its structure goes
 * to [onError] (and the document is opened as far as it can be read); a text that is not a JSON
 * object goes to [onError] too and gives an empty editor. Every change reaches [onChange].
 */
fun editorOf(
    json: String,
    validateSchema: Boolean = true,
    identity: IdentityGenerator = IdentityGenerator.default,
    layout: LayoutConfig = LayoutConfig.convenientMobile(),
    functions: ((ResolutionResourceBuilder) -> Unit)? = null,
    onError: ErrorHandler = noOpErrorHandler,
    onChange: ((DocumentEditor, ChangeEvent) -> Unit)? = null,
): DocumentEditor {
    // Text that is not JSON goes to onError and gives an empty editor, so no exception escapes.
    val root = try {
        Json.parseToJsonElement(json)
    } catch (e: Exception) {
        onError(e)
        return empty(identity, layout, onChange)
    }
    return open(root, validateSchema, identity, layout, functions, onError, onChange)
}

/** Opens a document written as UTF-8 JSON; see the JSON text `editorOf`. */
fun editorOf(
    bytes: ByteArray,
    validateSchema: Boolean = true,
    identity: IdentityGenerator = IdentityGenerator.default,
    layout: LayoutConfig = LayoutConfig.convenientMobile(),
    functions: ((ResolutionResourceBuilder) -> Unit)? = null,
    onError: ErrorHandler = noOpErrorHandler,
    onChange: ((DocumentEditor, ChangeEvent) -> Unit)? = null,
): DocumentEditor = editorOf(bytes.decodeToString(), validateSchema, identity, layout, functions, onError, onChange)

/**
 * No pages, no fields and empty ids.
 */
private fun empty(identity: IdentityGenerator, layout: LayoutConfig, onChange: ((DocumentEditor, ChangeEvent) -> Unit)?) =
    DocumentEditor("", "", "", "", layout, JsonObject(emptyMap()), identity, onChange)

private fun open(
    root: JsonElement,
    validateSchema: Boolean,
    identity: IdentityGenerator,
    layout: LayoutConfig,
    functions: ((ResolutionResourceBuilder) -> Unit)?,
    onError: ErrorHandler,
    onChange: ((DocumentEditor, ChangeEvent) -> Unit)?,
): DocumentEditor = try {
    // Runs inside the try, so its exceptions go to onError like any reading error.
    functions?.invoke(ResolutionResourceBuilder())
    if (root !is JsonObject) {
        onError(SchemaError("document", "must be a JSON object"))
        empty(identity, layout, onChange)
    } else {
        // Without validation, problems are dropped but the document is still read as far as it can
        // be.
        val problem: ProblemHandler = if (validateSchema) { e -> onError(e) } else { _ -> }
        read(root, problem, identity, layout, onChange)
    }
} catch (e: Exception) {
    onError(e)
    empty(identity, layout, onChange)
}

private fun read(
    root: JsonObject,
    problem: ProblemHandler,
    identity: IdentityGenerator,
    layout: LayoutConfig,
    onChange: ((DocumentEditor, ChangeEvent) -> Unit)?,
): DocumentEditor {
    val path = "document"
    // A missing id reads as "". The identifier and fileId then fall back to it too.
    val id = root.string("id", path, problem) ?: "".also { problem(SchemaError("$path.id", "is missing")) }
    val editor = DocumentEditor(
        id = id,
        identifier = root.string("identifier", path, problem) ?: id,
        name = root.string("name", path, problem) ?: "",
        fileId = root.string("fileId", path, problem) ?: id,
        layout = layout,
        root = root,
        identity = identity,
        onChange = onChange,
    )
    if (root["fields"] == null || root["fields"] is JsonNull) problem(SchemaError("$path.fields", "is missing"))
    // Fields are read before pages because a position is kept only when its field already has an
    // editor.
    root.objects("fields", path, problem).forEach { (p, json) ->
        val field = readField(json, identity, p, problem)
        // The first field with an id wins, and later ones are left out of the editor and its JSON.
        if (editor.field(field.id) != null) {
            problem(SchemaError("$p.id", "`${field.id}` is used by another field"))
            return@forEach
        }
        // The id the field was read with is written into its JSON, so toJson keeps the same id.
        val fieldJson = if (json["id"] == null) JsonObject(json + ("id" to JsonPrimitive(field.id))) else json
        val fieldEditor = try {
            fieldEditorOf(field, field, json["value"], identity, editor.hook, p, problem)
        } catch (e: Exception) {
            // A field whose content cannot be read is kept as it is, like a field of unknown type.
            problem(SchemaError(p, "cannot be read (${e.message})"))
            UnknownEditor(field, field, json["value"], field.type.key, editor.hook)
        }
        editor.add(DocumentEditor.FieldEntry(field.id, fieldJson, fieldEditor))
    }
    if (root["pages"] == null || root["pages"] is JsonNull) problem(SchemaError("$path.pages", "is missing"))
    val pageIds = mutableSetOf<String>()
    root.objects("pages", path, problem).forEach { (p, json) ->
        val pageId = json.string("id", p, problem) ?: identity.generate().also { problem(SchemaError("$p.id", "is missing")) }
        // The first page with an id wins, and later ones are left out.
        if (!pageIds.add(pageId)) {
            problem(SchemaError("$p.id", "`$pageId` is used by another page"))
            return@forEach
        }
        val page = Page(pageId, json.string("name", p, problem) ?: "")
        val pageJson = if (json["id"] == null) JsonObject(json + ("id" to JsonPrimitive(pageId))) else json
        val positions = json.objects("fieldPositions", p, problem).mapNotNull { (pp, pos) ->
            val field = pos.string("field", pp, problem)
            // A position without a field, or with one that has no editor, is dropped.
            if (field == null || editor.field(field) == null) {
                problem(SchemaError("$pp.field", if (field == null) "is missing" else "no field `$field`"))
                return@mapNotNull null
            }
            // A missing position id is generated and written into the position's JSON.
            val positionId = pos.string("id", pp, problem) ?: identity.generate().also { problem(SchemaError("$pp.id", "is missing")) }
            DocumentEditor.PositionEntry(
                FieldPosition(
                    id = positionId,
                    field = field,
                    pageId = pageId,
                    format = pos.string("format", pp, problem),
                    columns = if (pos["columns"] == null) null else pos.objects("columns", pp, problem).map { (cp, c) ->
                        ColumnVisualProperties(
                            id = c.string("id", cp, problem) ?: "",
                            format = c.string("format", cp, problem),
                            hidden = c.boolean("hidden", cp, problem) ?: false,
                        )
                    },
                ),
                if (pos["id"] == null) JsonObject(pos + ("id" to JsonPrimitive(positionId))) else pos,
            )
        }
        editor.add(DocumentEditor.PageEntry(page, pageJson, positions))
    }
    // With null, the first page is selected.
    editor.publishPages(null)
    return editor
}
