/*
 * Turns a table's JSON into columns, rows and collection schemas. readColumn picks a Column class
 * by the type readField reads and keeps the Field beside it. The list readers skip non-object
 * entries, and readRow recurses through child tables. Missing ids come from newId.
 */
package telriren.editors.table

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import telriren.IdentityGenerator
import telriren.editors.document.readField
import telriren.fields.Field
import telriren.fields.FieldType
import telriren.table.BarcodeColumn
import telriren.table.BlockColumn
import telriren.table.Column
import telriren.table.DateColumn
import telriren.table.DropdownColumn
import telriren.table.ImageColumn
import telriren.table.MultiSelectColumn
import telriren.table.NumberColumn
import telriren.table.Row
import telriren.table.SignatureColumn
import telriren.table.TableSchema
import telriren.table.TextAreaColumn
import telriren.table.TextColumn
import telriren.unknown.UnknownColumn

/** A column with the field its cell editors are made from. */
internal class ColumnDef(val column: Column, val field: Field)

/**
 * Gives null for a missing key, JSON null, or an object or array. Strings and numbers give their
 * content.
 */
private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/**
 * Null when the key is missing, is not a primitive, or its content is not a boolean.
 */
private fun JsonObject.flag(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

/** The field's properties with [disabled] set (cells follow their table). */
internal fun Field.withDisabled(disabled: Boolean): Field = if (disabled == this.disabled) this else Field(
    id = id, type = type, identifier = identifier, title = title, required = required, disabled = disabled,
    hidden = hidden, tip = tip, decorators = decorators, options = options, multi = multi, timeZone = timeZone, json = json,
)

/** Reads one column: the keys of a field (id, type, title, required, hidden, options, multi) plus "format" and "value". */
internal fun readColumn(json: JsonObject, newId: () -> String): ColumnDef {
    // newId is wrapped as readField's id generator.
    val field = readField(json, IdentityGenerator { newId() }, "column")
    val id = field.id
    val title = field.title
    val column = when (field.type) {
        FieldType.text -> TextColumn(id, title, field.required, field.hidden)
        FieldType.textarea -> TextAreaColumn(id, title, field.required, field.hidden)
        FieldType.number -> NumberColumn(id, title, field.required, field.hidden)
        // Only dates carry "format", read raw from the column JSON.
        FieldType.date -> DateColumn(id, title, field.required, field.hidden, json.text("format"))
        FieldType.dropdown -> DropdownColumn(id, title, field.required, field.hidden, field.options)
        FieldType.multiSelect -> MultiSelectColumn(id, title, field.required, field.hidden, field.options, field.multi)
        FieldType.signature -> SignatureColumn(id, title, field.required, field.hidden)
        FieldType.image -> ImageColumn(id, title, field.required, field.hidden, field.multi)
        FieldType.barcode -> BarcodeColumn(id, title, field.required, field.hidden)
        // A block column has no required flag and keeps the column's own "value" text.
        FieldType.block -> BlockColumn(id, title, field.hidden, json.text("value"))
        else -> UnknownColumn(id, title, json.text("type") ?: "", field.hidden)
    }
    return ColumnDef(column, field)
}

internal fun readColumns(json: JsonElement?, newId: () -> String): List<ColumnDef> =
    (json as? JsonArray).orEmpty().filterIsInstance<JsonObject>().map { readColumn(it, newId) }

/** Reads one row: {"id", "cells": {columnId: value}, "children": {schemaId: [rows]}}. */
internal fun readRow(json: JsonObject, newId: () -> String): Row {
    // Null cells are dropped, so they read like missing ones.
    val cells = (json["cells"] as? JsonObject).orEmpty().filterValues { it !is JsonNull }
    // Each child schema's rows are read recursively, and a non-array gives none.
    val children = (json["children"] as? JsonObject).orEmpty().mapValues { (_, v) ->
        readRows(v, newId)
    }
    // Any other keys stay on the Row unchanged.
    val extra = json.filterKeys { it !in setOf("id", "cells", "children") }
    // A missing or null id gets a new one, and a numeric id is kept as text.
    return Row(json.text("id") ?: newId(), cells, children, extra)
}

internal fun readRows(json: JsonElement?, newId: () -> String): MutableList<Row> =
    (json as? JsonArray).orEmpty().filterIsInstance<JsonObject>().map { readRow(it, newId) }.toMutableList()

/** Reads the schemas of a collection: "schemas": [{"id", "title", "root", "columns", "children"}]. */
internal fun readSchemas(json: JsonElement?, newId: () -> String): List<Pair<TableSchema, List<ColumnDef>>> {
    // {"s1": {"title": "A"}} becomes {"title": "A", "id": "s1"}; an entry with its own id keeps
    // it, and non-object values are skipped.
    val items: List<JsonObject> = when (json) {
        is JsonArray -> json.filterIsInstance<JsonObject>()
        // The object form {schemaId: {...}} is read too.
        is JsonObject -> json.entries.mapNotNull { (k, v) ->
            (v as? JsonObject)?.let { if (it["id"] == null) JsonObject(it + ("id" to JsonPrimitive(k))) else it }
        }
        else -> emptyList()
    }
    return items.map { s ->
        val columns = readColumns(s["columns"], newId)
        // Child schema ids are the contents of primitive entries, and other entries are skipped.
        val children = (s["children"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
        // Without "title" the title is empty, and the schema is root only when "root" is true.
        TableSchema(
            id = s.text("id") ?: newId(),
            title = s.text("title") ?: "",
            columns = columns.map { it.column },
            root = s.flag("root") ?: false,
            children = children,
        ) to columns
    }
}
