package telriren.editors.table

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import telriren.editors.document.asMillis
import telriren.editors.number.parseNumber
import telriren.table.BarcodeColumn
import telriren.table.Column
import telriren.table.DateColumn
import telriren.table.DropdownColumn
import telriren.table.MultiSelectColumn
import telriren.table.NumberColumn
import telriren.table.Row
import telriren.table.TextAreaColumn
import telriren.table.TextColumn
import telriren.utils.Option
import java.time.Instant
import java.time.ZoneId

/** A sorter or a filter of a table's rows, set up on one column. */
interface ColumnTransformer {
    /**
     * Null for a filter whose column is not chosen yet, or for a sorter with no column. A sorter
     * with no column does not sort.
     */
    val column: Column?
}

enum class SortingOption {
    None,
    Ascending,
    Descending,
}

/** Orders the rows by [column]'s values; empty cells go last. */
class ColumnSorter(
    override val column: Column?,
    var sort: SortingOption = SortingOption.Ascending,
) : ColumnTransformer

/**
 * Keeps the rows whose cell of [column] matches [value]; an empty value keeps every row. [id]
 * names the filter (it stays when the filter's column is changed).
 */
sealed class ColumnFilter<T>(val id: String) : ColumnTransformer {
    abstract val value: T

    /** Sets the value from the filter UI; a value of the wrong kind clears it. */
    abstract fun setFilter(value: Any?)

    /** Whether [row] is kept; null when this filter keeps every row. */
    internal abstract fun matcher(): ((Row) -> Boolean)?

    /** Text (and text area) cells that contain the value, ignoring case. */
    class TextColumnFilter(id: String, override val column: Column, value: String = "") : ColumnFilter<String>(id) {
        override var value: String = value
            private set

        override fun setFilter(value: Any?) {
            // Anything that is not a string clears the filter.
            this.value = value as? String ?: ""
        }

        override fun matcher(): ((Row) -> Boolean)? {
            // Whitespace alone keeps every row. The trimmed text is looked for, and a list cell is
            // searched as its joined text.
            val text = value.trim().takeIf { it.isNotEmpty() } ?: return null
            return { row -> row.text(column.id)?.contains(text, ignoreCase = true) == true }
        }
    }

    /** Number cells equal to the typed number (grouping commas allowed). */
    class NumberColumnFilter(id: String, override val column: NumberColumn, value: String = "") : ColumnFilter<String>(id) {
        override var value: String = value
            private set

        override fun setFilter(value: Any?) {
            // A number from the UI is kept as its text, e.g. 5.0 gives "5.0", which parseNumber
            // reads back as 5.0.
            this.value = when (value) {
                is String -> value
                is Number -> value.toString()
                else -> ""
            }
        }

        override fun matcher(): ((Row) -> Boolean)? {
            val text = value.trim().takeIf { it.isNotEmpty() } ?: return null
            val number = parseNumber(text)
            // Text that reads as a number matches cells within 1e-9 of it, so "1,000" matches a
            // cell of 1000. Any other text is searched for in the cell's text.
            return if (number != null) {
                { row -> row.number(column.id)?.let { kotlin.math.abs(it - number) < 1e-9 } == true }
            } else {
                { row -> row.text(column.id)?.contains(text, ignoreCase = true) == true }
            }
        }
    }

    /** Barcode cells that contain the value, ignoring case. */
    class BarcodeColumnFilter(id: String, override val column: BarcodeColumn, value: String? = null) : ColumnFilter<String?>(id) {
        override var value: String? = value
            private set

        override fun setFilter(value: Any?) {
            this.value = value as? String
        }

        override fun matcher(): ((Row) -> Boolean)? {
            val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return { row -> row.text(column.id)?.contains(text, ignoreCase = true) == true }
        }
    }

    /** Date cells on the same day as the value (epoch millis), in the system's time zone. */
    class DateColumnFilter(id: String, override val column: DateColumn, value: Long? = null) : ColumnFilter<Long?>(id) {
        override var value: Long? = value
            private set

        override fun setFilter(value: Any?) {
            // Any Number is cut to a Long of millis. Anything else clears the filter.
            this.value = (value as? Number)?.toLong()
        }

        override fun matcher(): ((Row) -> Boolean)? {
            // Both sides become calendar days in the system's zone, so the same two instants can
            // match in one zone and not in another.
            val day = value?.let { dayOf(it) } ?: return null
            return { row -> row.millis(column.id)?.let { dayOf(it) } == day }
        }
    }

    /** Dropdown cells holding the chosen option. */
    class DropdownColumnFilter(id: String, override val column: DropdownColumn, value: Option? = null) : ColumnFilter<Option?>(id) {
        override var value: Option? = value
            private set

        override fun setFilter(value: Any?) {
            this.value = value as? Option
        }

        override fun matcher(): ((Row) -> Boolean)? {
            val option = value ?: return null
            // The cell's ids are read from a list or a single value, so a list cell holding the
            // option also matches.
            return { row -> option.id in row.ids(column.id) }
        }
    }

    /** Multi-select cells that hold the chosen option (among others). */
    class MultiselectColumnFilter(id: String, override val column: MultiSelectColumn, value: Option? = null) : ColumnFilter<Option?>(id) {
        override var value: Option? = value
            private set

        override fun setFilter(value: Any?) {
            this.value = value as? Option
        }

        override fun matcher(): ((Row) -> Boolean)? {
            val option = value ?: return null
            return { row -> option.id in row.ids(column.id) }
        }
    }

    /** A filter whose column is not chosen yet: it keeps every row. */
    class EmptyColumnFilter(id: String) : ColumnFilter<Unit>(id) {
        override val column: Column? get() = null
        override val value: Unit get() = Unit
        override fun setFilter(value: Any?) {}
        override fun matcher(): ((Row) -> Boolean)? = null
    }

    override fun toString(): String = "${this::class.simpleName}($id, ${column?.id}, $value)"

    /**
     * of gives an EmptyColumnFilter for null and for every column that supports refuses.
     */
    companion object {
        /** Whether a filter can be set on [column]. */
        fun supports(column: Column): Boolean = column is TextColumn || column is TextAreaColumn ||
            column is NumberColumn || column is DateColumn || column is DropdownColumn ||
            column is MultiSelectColumn || column is BarcodeColumn

        /** A new empty filter [id] of the kind of [column]. */
        fun of(id: String, column: Column?): ColumnFilter<*> = when (column) {
            is NumberColumn -> NumberColumnFilter(id, column)
            is DateColumn -> DateColumnFilter(id, column)
            is DropdownColumn -> DropdownColumnFilter(id, column)
            is MultiSelectColumn -> MultiselectColumnFilter(id, column)
            is BarcodeColumn -> BarcodeColumnFilter(id, column)
            is TextColumn, is TextAreaColumn -> TextColumnFilter(id, column)
            else -> EmptyColumnFilter(id)
        }
    }
}

/**
 * Reads the system's zone at each call, so the result follows any change to that zone.
 */
private fun dayOf(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

/**
 * JsonNull is a JsonPrimitive whose content is "null", so it is excluded here, or it would read as
 * that text.
 */
private fun JsonElement?.plain(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/**
 * A list cell is joined, e.g. ["a", "b"] gives "a, b".
 */
internal fun Row.text(columnId: String): String? = cells[columnId]?.let { v ->
    if (v is JsonArray) v.mapNotNull { it.plain() }.joinToString(", ") else v.plain()
}

/**
 * A string cell is parsed as a typed number would be. A JSON number is read as it is.
 */
internal fun Row.number(columnId: String): Double? = (cells[columnId] as? JsonPrimitive)?.let { p ->
    if (p is JsonNull) null else if (p.isString) parseNumber(p.content) else p.doubleOrNull
}

/** A date cell's epoch millis, read as the date editor reads it (a number or an ISO-8601 instant). */
internal fun Row.millis(columnId: String): Long? = cells[columnId].asMillis(columnId) { }

/**
 * A missing or null cell gives no ids.
 */
internal fun Row.ids(columnId: String): List<String> = when (val v = cells[columnId]) {
    is JsonArray -> v.mapNotNull { it.plain() }
    else -> listOfNotNull(v.plain())
}

/** What a table shows: the rows that pass every filter, in the sorter's order. */
internal class RowQuery(
    private val matchers: List<(Row) -> Boolean>,
    private val comparator: Comparator<Row>?,
) {
    /**
     * Every filter must pass. With no matchers, every row passes.
     */
    fun matches(row: Row): Boolean = matchers.all { it(row) }

    /**
     * sortedWith is stable, so rows with equal keys keep their order.
     */
    fun <E> order(items: List<E>, row: (E) -> Row): List<E> =
        if (comparator == null) items else items.sortedWith { a, b -> comparator.compare(row(a), row(b)) }

    companion object {
        /** The query of these filters and sorter, or null when they neither filter nor sort. */
        fun of(filters: List<ColumnFilter<*>>, sorter: ColumnSorter?): RowQuery? {
            val matchers = filters.mapNotNull { it.matcher() }
            val comparator = sorter?.let { comparatorOf(it) }
            // Null tells the caller to show the rows unfiltered and in their given order.
            return if (matchers.isEmpty() && comparator == null) null else RowQuery(matchers, comparator)
        }

        private fun comparatorOf(sorter: ColumnSorter): Comparator<Row>? {
            val column = sorter.column ?: return null
            if (sorter.sort == SortingOption.None) return null
            // Dropdown and multi-select cells sort by the option's text, falling back to the id
            // when it is not an option. Text keys are lowercased, so case does not affect the
            // order.
            val key: (Row) -> Comparable<*>? = when (column) {
                is NumberColumn -> { row -> row.number(column.id) }
                is DateColumn -> { row -> row.millis(column.id) }
                is DropdownColumn -> { row -> row.ids(column.id).firstOrNull()?.let { id -> column.options.firstOrNull { it.id == id }?.value ?: id }?.lowercase() }
                is MultiSelectColumn -> { row -> row.ids(column.id).map { id -> column.options.firstOrNull { it.id == id }?.value ?: id }.joinToString(", ").lowercase().ifEmpty { null } }
                else -> { row -> row.text(column.id)?.lowercase()?.ifEmpty { null } }
            }
            val descending = sorter.sort == SortingOption.Descending
            return Comparator { a, b ->
                val ka = key(a)
                val kb = key(b)
                when {
                    ka == null && kb == null -> 0
                    // Nulls are placed before descending is applied, so empty cells stay last in
                    // both directions.
                    ka == null -> 1
                    kb == null -> -1
                    else -> {
                        // All keys of one column share one type (Double, Long or String), so they
                        // are compared with one another directly.
                        @Suppress("UNCHECKED_CAST")
                        val c = (ka as Comparable<Any>).compareTo(kb)
                        if (descending) -c else c
                    }
                }
            }
        }
    }
}
