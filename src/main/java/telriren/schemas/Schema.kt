package telriren.schemas

/** Anything with an id in a document: fields, editors, table cells, columns. */
interface Schema {
    /**
     * Only a string id is required here; nothing here enforces uniqueness.
     */
    val id: String
}

/** A problem in the structure of a document; [path] says where, e.g. `fields[2].type`. */
class SchemaError(val path: String, message: String) : Exception("$path: $message")
