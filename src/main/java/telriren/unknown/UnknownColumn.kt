package telriren.unknown

import telriren.fields.FieldType
import telriren.table.Column

/** A column of a type this library does not know; [typeName] is the type as written. */
class UnknownColumn(
    id: String,
    title: String,
    val typeName: String,
    hidden: Boolean = false,
) : Column(id, title, FieldType.unknown, false, hidden)
