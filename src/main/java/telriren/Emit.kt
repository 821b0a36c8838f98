package telriren

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import telriren.editors.components.ComponentEditor

/** The modifier every field of the form list takes: the full width of the list. */
internal val fullWidthModifier: Modifier = Modifier.fillMaxWidth()

/**
 * Turns one signal of a page field into a [ComponentEvent.FieldEvent] for the host: Change goes
 * to onFieldChange (not in read-only mode), Focus to onFocus and Blur to onBlur. The field
 * position id is the editor's own position when the map has one, else fieldPositionId.
 */
internal fun emit(
    editor: ComponentEditor,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
    fieldPositionId: String,
    mode: Mode,
    onFieldChange: (event: ComponentEvent<*>) -> Unit,
    onFocus: (event: ComponentEvent<*>) -> Unit,
    onBlur: (event: ComponentEvent<*>) -> Unit,
    signal: Signal<*>
) {
    // Positions are keyed by component id. A component without an entry falls back to the
    // fieldPositionId given.
    val event = ComponentEvent.FieldEvent(
        source = editor,
        page = page,
        id = documentId,
        identifier = documentIdentifier,
        fileId = fileId,
        fieldPositionId = fieldPositionMap[editor.component.id]?.id ?: fieldPositionId
    )
    // Read-only mode suppresses Change only. Focus and Blur are forwarded in every mode.
    when (signal) {
        is Signal.Change -> if (mode != Mode.readonly) onFieldChange(event)
        is Signal.Focus -> onFocus(event)
        is Signal.Blur -> onBlur(event)
    }
}

/**
 * The click handler of a field's decorator chips: the click reaches the host through onFocus as a
 * field event whose view is "decorator" and whose view id is the decorator's label (or icon).
 */
internal fun decoratorClick(
    component: ComponentEditor,
    onFocus: (event: ComponentEvent<*>) -> Unit,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>
): ((Decorator) -> Unit)? = { decorator ->
    onFocus(
        ComponentEvent.FieldEvent(
            source = component,
            page = page,
            id = documentId,
            identifier = documentIdentifier,
            fileId = fileId,
            fieldPositionId = fieldPositionMap[component.component.id]?.id ?: "",
            view = "decorator",
            viewId = decorator.label ?: decorator.icon
        )
    )
}
