/*
 * Three composable entry points build a DocumentEditor from a Document, a JSON string or raw
 * bytes, and each caches it with remember so recomposition reuses the same editor. All three pass
 * the same settings to the matching editorOf overload. The editor is rebuilt only when the source
 * or one of the listed keys changes.
 */
package telriren

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import telriren.editors.document.DocumentEditor
import telriren.editors.document.LayoutConfig
import telriren.editors.document.editorOf
import telriren.events.ChangeEvent
import wisdom.ResolutionResourceBuilder

/**
 * onError is passed to editorOf but is not a remember key, so a new handler alone does not rebuild
 * the editor and the one captured at creation stays in use.
 */
@Composable
fun rememberDocumentEditor(
    document: Document,
    validateSchema: Boolean = true,
    identity: IdentityGenerator = IdentityGenerator.default,
    layout: LayoutConfig = LayoutConfig.convenientMobile(),
    functions: ((ResolutionResourceBuilder) -> Unit)? = null,
    onError: ErrorHandler = noOpErrorHandler,
    onChange: ((DocumentEditor, ChangeEvent) -> Unit)? = null,
): DocumentEditor = remember(
    document,
    identity,
    layout,
    functions,
    onChange,
    validateSchema
) { editorOf(document, validateSchema, identity, layout, functions, onError, onChange) }

@Composable
fun rememberDocumentEditor(
    json: String,
    validateSchema: Boolean = true,
    identity: IdentityGenerator = IdentityGenerator.default,
    layout: LayoutConfig = LayoutConfig.convenientMobile(),
    functions: ((ResolutionResourceBuilder) -> Unit)? = null,
    onError: ErrorHandler = noOpErrorHandler,
    onChange: ((DocumentEditor, ChangeEvent) -> Unit)? = null,
): DocumentEditor = remember(
    json,
    identity,
    layout,
    functions,
    onChange,
    validateSchema
) { editorOf(json, validateSchema, identity, layout, functions, onError, onChange) }

/**
 * ByteArray equality is by reference, so a new array with identical bytes rebuilds the editor,
 * while changes written into the same array do not.
 */
@Composable
fun rememberDocumentEditor(
    bytes: ByteArray,
    validateSchema: Boolean = true,
    identity: IdentityGenerator = IdentityGenerator.default,
    layout: LayoutConfig = LayoutConfig.convenientMobile(),
    functions: ((ResolutionResourceBuilder) -> Unit)? = null,
    onError: ErrorHandler = noOpErrorHandler,
    onChange: ((DocumentEditor, ChangeEvent) -> Unit)? = null,
): DocumentEditor = remember(
    bytes,
    identity,
    layout,
    functions,
    onChange,
    validateSchema
) { editorOf(bytes, validateSchema, identity, layout, functions, onError, onChange) }
