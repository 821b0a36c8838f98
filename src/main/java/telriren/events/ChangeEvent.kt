package telriren.events

import telriren.Page
import telriren.editors.components.ComponentEditor
import telriren.editors.table.Origin

/**
 * A change made through a document editor. [source] is the field's editor (null for page
 * changes), [page] the page the change is on, [value] the new value as the editor holds it
 * (for pages: the page created or deleted).
 */
data class ChangeEvent(
    val target: Target,
    val page: Page?,
    val source: ComponentEditor?,
    val fieldPositionId: String?,
    val value: Any?,
    val origin: Origin,
) {
    /**
     * Null for page changes, which have no source.
     */
    val fieldId: String? get() = source?.id
    val fieldIdentifier: String? get() = source?.identifier
    /**
     * Null when the event has no page.
     */
    val pageId: String? get() = page?.id
}
