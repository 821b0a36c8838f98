/*
 * Bundles the document identifiers and the host callbacks into remembered holder objects, then
 * hands them to a private overload that draws the field. That overload reads the editor's state,
 * hides the whole component when visibility is Hidden, and shows a label with validity, tip and
 * decorators above an image input. The input receives upload and delete closures that build a
 * FieldEvent from the editor, page and document context when called, then forward it to the host
 * callbacks. When a host callback is null, the matching closure is null too.
 */
package telriren.image

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import cinematic.watchAsState

import telriren.ComponentEvent
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.Mode
import telriren.Page
import telriren.Signal
import telriren.editors.image.ImageEditor
import telriren.editors.table.Origin
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.visibility.Visibility
import telriren.utils.Attachment

@Composable
fun JoyImageComponent(
    editor: ImageEditor,
    mode: Mode,
    origin: Origin,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    modifier: Modifier = Modifier,
    maxAllowedSizeMB: Int? = null,
    onUpload: (suspend (ComponentEvent<ImageEditor>) -> List<String?>?)? = null,
    onDelete: ((ComponentEvent<ImageEditor>) -> Unit)? = null,
    onSignal: (Signal<List<Attachment>?>) -> Unit,
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    onOpenInline: ((ImageEditor) -> Unit)? = null,
    decoratorConfig: DecoratorConfig
) {
    // Rebuilt when documentId, documentIdentifier, fileId or fieldPositionId change, so the events
    // this component emits carry the current ones.
    val documentContext = remember(documentId, documentIdentifier, fileId, fieldPositionId) {
        DocumentContext(
            id = documentId,
            identifier = documentIdentifier,
            fileId = fileId,
            fieldPositionId = fieldPositionId
        )
    }

    // Rebuilt when the host hands in other onUpload, onDelete or onSignal lambdas.
    val eventHandlers = remember(onUpload, onDelete, onSignal) {
        ImageEventHandlers(
            onUpload = onUpload,
            onDelete = onDelete,
            onSignal = onSignal
        )
    }

    // This call goes to the private overload, because only that overload has the documentContext
    // and eventHandlers parameters.
    JoyImageComponent(
        editor = editor,
        mode = mode,
        origin = origin,
        page = page,
        documentContext = documentContext,
        eventHandlers = eventHandlers,
        modifier = modifier,
        maxAllowedSizeMB = maxAllowedSizeMB,
        onOpenInline = onOpenInline,
        onDecoratorClick = onDecoratorClick,
        decoratorConfig = decoratorConfig
    )
}

/**
 * attachments defaults to null. Upload events leave it empty, while delete events carry the
 * attachments being removed.
 */
private fun createFieldEvent(
    editor: ImageEditor,
    page: Page,
    documentContext: DocumentContext,
    attachments: List<Attachment>? = null
): ComponentEvent.FieldEvent<ImageEditor> {
    return ComponentEvent.FieldEvent(
        source = editor,
        page = page,
        id = documentContext.id,
        identifier = documentContext.identifier,
        fileId = documentContext.fileId,
        fieldPositionId = documentContext.fieldPositionId,
        attachments = attachments
    )
}

/**
 * Returns null when onUpload is null, so the input gets no handler rather than one that does
 * nothing.
 */
private fun createUploadHandler(
    editor: ImageEditor,
    page: Page,
    documentContext: DocumentContext,
    onUpload: (suspend (ComponentEvent<ImageEditor>) -> List<String?>?)?
): (suspend () -> List<String?>?)? {
    return onUpload?.let { uploadHandler ->
        {
            // The event is built on each call, so every upload carries the editor, page and
            // context that were captured when this closure was made.
            val event = createFieldEvent(
                editor = editor,
                page = page,
                documentContext = documentContext
            )
            // The host's result, a nullable list of nullable strings, goes back to the caller
            // unchanged.
            uploadHandler(event)
        }
    }
}

private fun createDeleteHandler(
    editor: ImageEditor,
    page: Page,
    documentContext: DocumentContext,
    onDelete: ((ComponentEvent<ImageEditor>) -> Unit)?
): ((List<Attachment>) -> Unit)? {
    // Same pattern as the upload handler: a null onDelete gives a null handler, and a non-null one
    // wraps each list of attachments in an event.
    return onDelete?.let { deleteHandler ->
        { attachments ->
            val event = createFieldEvent(
                editor = editor,
                page = page,
                documentContext = documentContext,
                attachments = attachments
            )
            deleteHandler(event)
        }
    }
}

@Composable
private fun JoyImageComponent(
    editor: ImageEditor,
    mode: Mode,
    origin: Origin,
    page: Page,
    documentContext: DocumentContext,
    eventHandlers: ImageEventHandlers,
    modifier: Modifier = Modifier,
    maxAllowedSizeMB: Int? = null,
    onOpenInline: ((ImageEditor) -> Unit)? = null,
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    decoratorConfig: DecoratorConfig
) {
    val state = editor.state.watchAsState()

    // Recomputed only when state.visibility changes, and any value other than Hidden counts as
    // visible.
    val componentVisible = remember(state.visibility) {
        state.visibility != Visibility.Hidden
    }

    JoyComponent(
        isVisible = componentVisible,
        modifier = modifier
    ) {
        // Validity is passed only for required editors; an optional editor gets null. A missing
        // tip counts as no trailing icon.
        JoyFieldLabel(
            modifier = Modifier,
            id = editor.id,
            title = editor.title,
            validity = if (editor.required) state.validity else null,
            hasTrailingIcon = editor.tip?.visible ?: false,
            decorators = editor.decorators.watchAsState(),
            onDecoratorClick = onDecoratorClick,
            visibleLimitInFields = decoratorConfig.visibleLimitInFields,
            actions = {
                editor.tip?.let {
                    JoyTip(tip = it, id = editor.id)
                }
            }
        )
        // These closures are not remembered, so each recomposition makes new ones that capture the
        // current editor, page and context.
        val uploadHandler = createUploadHandler(
            editor, page, documentContext, eventHandlers.onUpload
        )

        val deleteHandler = createDeleteHandler(
            editor, page, documentContext, eventHandlers.onDelete
        )

        // Input is read-only if the editor is disabled or the mode is readonly, and onSignal from
        // the host goes straight to onCellSignal.
        JoyImageInput(
            imageEditor = editor,
            readonly = editor.disabled || mode == Mode.readonly,
            origin = origin,
            multi = editor.canSelectMultiple(),
            onUpload = uploadHandler,
            onDelete = deleteHandler,
            false,
            maxAllowedSizeMB = maxAllowedSizeMB,
            onCellSignal = eventHandlers.onSignal,
            onOpenInline = onOpenInline
        )
    }
}
