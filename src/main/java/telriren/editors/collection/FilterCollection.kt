package telriren.editors.collection

import cinematic.Live
import cinematic.MutableLive
import telriren.editors.table.RowQuery
import telriren.table.TableSchema

/** The table schemas of a collection. */
class CollectionSchemas internal constructor(private val schemas: List<TableSchema>) {
    /** Every schema, the root one first. */
    fun all(): List<TableSchema> = schemas

    /** The schema [id], null when there is none. */
    fun table(id: String): TableSchema? = schemas.firstOrNull { it.id == id }
}

/**
 * The filters of a collection: one [TableFilter] per table schema, each applied to every table of
 * its schema (the root table and the nested ones). [current] is the one being set up.
 */
class FilterCollection internal constructor(
    schemas: List<TableSchema>,
    newId: () -> String,
    apply: (schemaId: String, RowQuery?) -> Unit,
) {
    val schemas: CollectionSchemas = CollectionSchemas(schemas)

    /**
     * Each filter's callback carries its own schema id, so applying it only changes the tables of
     * that schema.
     */
    private val filters: Map<String, TableFilter> = schemas.associate { schema ->
        schema.id to TableFilter(schema, newId) { query -> apply(schema.id, query) }
    }

    /**
     * A collection needs at least one schema, since first() throws on an empty list. The root
     * schema's filter is the one set up at first.
     */
    private val mutableCurrent = MutableLive(filters.getValue(schemas.first().id))
    val current: Live<TableFilter> get() = mutableCurrent

    /** Makes the filter of [schema] the one being set up. */
    fun select(schema: TableSchema) {
        // A schema with no filter in this collection leaves the current filter as it is.
        filters[schema.id]?.let { mutableCurrent.value = it }
    }

    /** The filter of the schema [schemaId]. */
    internal fun filterOf(schemaId: String): TableFilter? = filters[schemaId]
}
