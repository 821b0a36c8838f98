/*
 * Models the change events raised for form fields, table cells, pages and table rows under one
 * sealed interface, so a `when` over ComponentEvent can be exhaustive. Field and cell events take
 * their identifiers from the editor that raised them and default the field and page ids from that
 * source and page. Page and row events carry no editor, so their field-level identifiers are fixed
 * empty strings or null, and only the page id and target vary. Every kind reports its target
 * string as its type.
 */
package telriren

import telriren.components.internal.AbstractFileComponent
import telriren.editors.components.ComponentEditor
import telriren.events.ChangeLogParams
import telriren.events.Target
import telriren.table.Cell
import telriren.table.Row
import telriren.utils.Attachment

/**
 * Represents a discriminated event for a field or cell operation.
 * - [FieldEvent] for regular (page-level) fields.
 * - [CellEvent] for cell fields which are part of a table schema.
 */
sealed interface ComponentEvent<E : ComponentEditor> : ChangeLogParams
{

    // Always null for page and row events, which are typed on Nothing; cell events may also leave
    // it null.
    val source: E?

    val page: Page

    // Null unless the source editor's component is an AbstractFileComponent.
    val multi: Boolean?

    /**
     * Specialized event for page-level fields.
     */
    data class FieldEvent<E: ComponentEditor> internal constructor(
        override val source: E,
        override val page: Page,
        override val id: String,
        override val identifier: String,
        override val fieldId: String = source.id,
        override val fieldIdentifier: String = source.identifier,
        override val pageId: String = page.id,
        override val fileId: String,
        override val fieldPositionId: String,
        override val target: String = Target.FieldUpdate.value,
        override val view: String? = null,
        override val viewId: String? = null,
        // The files a deletion removed; null for every other event.
        val attachments: List<Attachment>? = null) : ComponentEvent<E> {

        // Computed once at construction. Because it is declared in the body, it is left out of the
        // data class equals, hashCode and copy parameters, though copy recomputes it from the new
        // source.
        override val multi: Boolean? = (source.component as? AbstractFileComponent)?.multi
        // Mirrors target, so the change-log type and target always match.
        override val type: String get() = target
    }

    /**
     * Event specifically for table/grid cells.
     */
    data class CellEvent<E: ComponentEditor> internal constructor(
        override val source: E?,
        override val page: Page,
        val rowIds: List<String?>?,
        val schemaId: String? = null,
        val parentPath: String? = null,
        override val id: String,
        override val identifier: String,
        override val fieldId: String = source?.id ?: "",
        override val fieldIdentifier: String,
        override val pageId: String = page.id,
        override val fileId: String,
        override val fieldPositionId: String,
        override val target: String = Target.FieldUpdate.value,
        override val view: String? = null,
        override val viewId: String? = null,
        // The files a deletion removed; null for every other event.
        val attachments: List<Attachment>? = null) : ComponentEvent<E> {

        // Cell-specific identifiers
        val columnId: String? = (source?.component as? Cell)?.column?.id

        /**
         * Same rule as in FieldEvent, and also null whenever source is null, because the safe call
         * stops there.
         */
        override val multi: Boolean? = (source?.component as? AbstractFileComponent)?.multi
        override val type: String get() = target
    }

    // Base for page lifecycle events; each subclass fixes target to one Target value, so only the
    // page varies.
    sealed class PageEvent(
        open override val page: Page,
        override val target: String,
    ) : ComponentEvent<Nothing>
    {

        /**
         * Nothing? admits only null, which matches the ComponentEvent<Nothing> type argument.
         */
        override val source: Nothing? get() = null

        override val multi: Boolean? get() = null

        override val type: String get() = target

        /**
         * Page events name no field, so each field-level id is an empty string rather than null,
         * which keeps these non-null properties satisfied.
         */
        override val id: String get() = ""

        override val identifier: String get() = ""

        override val fieldId: String get() = ""

        override val fieldIdentifier: String get() = ""

        /**
         * The only identifier with a real value, read from the page on each access.
         */
        override val pageId: String get() = page.id

        override val fileId: String get() = ""

        override val fieldPositionId: String get() = ""

        override val view: String? get() = null

        override val viewId: String? get() = null

        /**
         * The four page events differ only in the target passed up; generated equals also compares
         * the class, so a PageFocus never equals a PageBlur for the same page.
         */
        data class PageFocus constructor(override val page: Page)
            : PageEvent(page, Target.PageFocus.value)

        data class PageBlur constructor(override val page: Page)
            : PageEvent(page, Target.PageBlur.value)

        data class PageCreate constructor(override val page: Page)
            : PageEvent(page, Target.PageCreate.value)

        data class PageDelete constructor(override val page: Page)
            : PageEvent(page, Target.PageDelete.value)
    }

    // Base for table row changes. The row and targetRowIndex constructor defaults stay null, and
    // subclasses that know these values expose them by overriding the open properties.
    sealed class RowEvent(
        override open val page: Page,
        override val target: String,
        open val row: Row? = null,
        open val targetRowIndex: Int? = null
    ) : ComponentEvent<Nothing>
    {
        /**
         * As in PageEvent, row events carry no editor and leave the field-level ids blank.
         */
        override val source: Nothing? get() = null

        override val multi: Boolean? get() = null

        override val type: String get() = target

        override val id: String get() = ""

        override val identifier: String get() = ""

        override val fieldId: String get() = ""

        override val fieldIdentifier: String get() = ""

        override val pageId: String get() = page.id

        override val fileId: String get() = ""

        override val fieldPositionId: String get() = ""

        override val view: String? get() = null

        override val viewId: String? get() = null

        /**
         * An update has a row but no target index, so targetRowIndex reads null.
         */
        data class RowUpdate(override val page: Page, override val row: Row)
            : RowEvent(page, Target.FieldValueRowUpdate.value)

        /**
         * A delete lists row ids instead of a row, so both row and targetRowIndex read null here;
         * entries in rowIds may themselves be null.
         */
        data class RowDelete(override val page: Page, val rowIds: List<String?>)
            : RowEvent(page, Target.FieldValueRowDelete.value)

        /**
         * Create and move both supply the target index and the row; only the target string tells
         * them apart.
         */
        data class RowCreate constructor(override val page: Page, override val targetRowIndex: Int, override val row: Row)
            : RowEvent(page, Target.FieldValueRowCreate.value)

        data class RowMove constructor(override val page: Page, override val targetRowIndex: Int, override val row: Row)
            : RowEvent(page, Target.FieldValueRowMove.value)
    }
}
