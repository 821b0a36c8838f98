/*
 * Renders signature, image and chart editors inline inside a form, each wrapped in a top-start
 * aligned Box clipped to the theme's large shape, with a surface background and 8dp padding.
 * Caller callbacks are adapted to the signatures the inner content expects. Each adapter is
 * memoized with remember, keyed on the original callback, so it only changes when that callback
 * changes. The image variant reads its document, upload and mode settings from a FormContext.
 */
package telriren.form

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.ComponentEvent
import telriren.Mode
import telriren.Signal
import telriren.chart.ChartCaptureContent
import telriren.editors.chart.ChartEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.image.ImageInlineContent
import telriren.signature.SignatureCapture
import telriren.utils.Attachment

/** Signature capture body shown inline in a form; closes once a value is committed. */
@Composable
internal fun FormInlineSignatureContent(
    editor: SignatureEditor,
    rootModifier: Modifier,
    maxAllowedSizeMB: Int?,
    onClose: () -> Unit,
    onSignal: (Signal<String>) -> Unit,
) {
    // The editor's state is observed so that its current data feeds signatureValue and recomposes
    // the capture when it changes.
    val sigState = editor.state.watchAsState()
    Box(
        rootModifier
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surface)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Discards the committed string and just closes, so committing a value and pressing done
        // both end the inline editor.
        val closeAfterSignal = remember(onClose) { { _: String -> onClose() } }
        SignatureCapture(
            editor = editor,
            maxAllowedSizeMB = maxAllowedSizeMB,
            signatureValue = sigState.data,
            clearSignal = false,
            onSignal = onSignal,
            onValueCommitted = closeAfterSignal,
            onDone = onClose,
        )
    }
}

@Composable
internal fun FormInlineImageContent(
    ctx: FormContext,
    editor: ImageEditor,
    rootModifier: Modifier,
    onClose: () -> Unit,
    onChange: ((List<Attachment>) -> Unit)? = null,
) {
    // Null when the map has no entry for this component's id; the fallback for fieldPositionId
    // below handles that case.
    val position = ctx.fieldPositionMap[editor.component.id]
    Box(
        rootModifier
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surface)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        ImageInlineContent(
            editor = editor,
            page = ctx.page,
            documentId = ctx.documentId,
            documentIdentifier = ctx.documentIdentifier,
            fileId = ctx.fileId,
            fieldPositionId = position?.id ?: "",
            onClose = onClose,
            onUpload = ctx.onUpload?.let { up ->
                remember(up) {
                    // A null upload result becomes an empty list and null ids are dropped, e.g.
                    // listOf("a", null) yields ["a"].
                    val wrapped: suspend (ComponentEvent<ImageEditor>) -> List<String> = { event -> up(event).orEmpty().filterNotNull() }
                    wrapped
                }
            },
            maxAllowedSizeMB = ctx.maxAllowedSizeMB,
            readonly = ctx.mode == Mode.readonly || editor.disabled,
            origin = Origin.User,
            onChange = onChange,
        )
    }
}

/**
 * Unlike the image variant, readonly is taken from the caller rather than derived from a
 * FormContext.
 */
@Composable
internal fun FormInlineChartContent(
    editor: ChartEditor,
    rootModifier: Modifier,
    readonly: Boolean,
    onClose: () -> Unit,
    onSignal: ((Signal<*>) -> Unit)? = null,
) {
    Box(
        rootModifier
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surface)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each signal from the chart content is forwarded as Signal.Change(null); when onSignal is
        // null, no handler is passed.
        ChartCaptureContent(
            editor = editor,
            onDone = onClose,
            readonly = readonly,
            modifier = Modifier.fillMaxSize(),
            onSignal = onSignal?.let { s -> remember(s) { { s(Signal.Change(null)) } } },
        )
    }
}
