/*
 * Renders one page of a form as a vertically scrolling list and picks a visual component for each
 * field editor by its runtime type. Components lays out a LazyColumn with one item per editor and
 * looks up each editor's position id in fieldPositionMap. ComponentsItemContent then dispatches on
 * the editor type. For most types it builds a type-specific handler from the page, the document
 * identifiers, the mode and the three event callbacks, and memoises it with remember. That handler
 * becomes the component's change or signal callback, alongside a decorator-click callback built
 * from the same context. Tables and collections appear only when showTables is set, collections
 * also need a valid license with the collectionField claim, and any other editor type becomes a
 * warning text or nothing, depending on showUnsupportedFields.
 */
package telriren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import telriren.barcode.JoyBarcodeComponent
import telriren.block.JoyBlockComponent
import telriren.chart.JoyChartComponent
import telriren.collection.JoyCollectionComponent
import telriren.date.JoyDateComponent
import telriren.dropdown.JoyDropComponent
import telriren.editors.barcode.BarcodeEditor
import telriren.editors.block.BlockEditor
import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.date.DateEditor
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.image.ImageEditor
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.number.NumberEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.editors.text.TextEditor
import telriren.editors.text_area.TextAreaEditor
import telriren.editors.unknown.UnknownEditor
import telriren.image.JoyImageComponent
import telriren.multi_select.JoyMultiSelectComponent
import telriren.number.JoyNumberComponent
import telriren.signature.JoySignatureComponent
import telriren.table.JoyTableComponent
import telriren.text.JoyTextComponent

/**
 * The fields of one page, in field-position order, one lazy item each; each field's position id is
 * looked up in fieldPositionMap.
 */
@Composable
internal fun Components(
    fields: List<ComponentEditor>,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode,
    onFieldChange: (ComponentEvent<*>) -> Unit,
    onFocus: (ComponentEvent<*>) -> Unit,
    onBlur: (ComponentEvent<*>) -> Unit,
    origin: Origin,
    decoratorConfig: DecoratorConfig,
    hideLegalVerbiage: Boolean,
    maxAllowedSizeMB: Int?,
    onOpenInlineSignature: ((SignatureEditor) -> Unit)?,
    onUpload: (suspend (ComponentEvent<out AbstractFileEditor>) -> List<String>)?,
    onDelete: ((ComponentEvent<out AbstractFileEditor>) -> Unit)?,
    onOpenInlineImage: ((ImageEditor) -> Unit)?,
    onCapture: (suspend (ComponentEvent<out AbstractCompStringEditor>) -> String?)?,
    showTables: Boolean,
    preview: Int,
    showUnsupportedColumns: Boolean,
    showRowNumbers: Boolean,
    license: License,
    singleClickRowEdit: Boolean,
    onOpenInline: ((TableEditor) -> Unit)?,
    onOpenInlineCollection: ((CollectionEditor) -> Unit)?,
    onOpenInlineChart: ((ChartEditor) -> Unit)?,
    showUnsupportedFields: Boolean,
    state: LazyListState,
    modifier: Modifier = Modifier,
) {
    // Adds 12.dp of padding around the whole list and 12.dp between items. The LazyListState comes
    // from the caller, so the caller owns the scroll position and can keep or restore it when this
    // list is recomposed.
    LazyColumn(
        modifier = modifier,
        state = state,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Items are declared by count with no key, so lazy item identity, and anything remembered
        // inside an item, follows the list position rather than the field. The position id is
        // looked up by the editor's component id, and a field with no entry in fieldPositionMap
        // gets an empty string. For example, fields [a, b] with a map holding only b's id give ""
        // for index 0 and b's position id for index 1.
        items(count = fields.size) { index ->
            ComponentsItemContent(
                items = fields,
                index = index,
                page = page,
                documentId = documentId,
                documentIdentifier = documentIdentifier,
                fileId = fileId,
                fieldPositionMap = fieldPositionMap,
                fieldPositionId = fieldPositionMap[fields[index].component.id]?.id ?: "",
                mode = mode,
                onFieldChange = onFieldChange,
                onFocus = onFocus,
                onBlur = onBlur,
                origin = origin,
                decoratorConfig = decoratorConfig,
                hideLegalVerbiage = hideLegalVerbiage,
                maxAllowedSizeMB = maxAllowedSizeMB,
                onOpenInlineSignature = onOpenInlineSignature,
                onUpload = onUpload,
                onDelete = onDelete,
                onOpenInlineImage = onOpenInlineImage,
                onCapture = onCapture,
                showTables = showTables,
                preview = preview,
                showUnsupportedColumns = showUnsupportedColumns,
                showRowNumbers = showRowNumbers,
                license = license,
                singleClickRowEdit = singleClickRowEdit,
                onOpenInline = onOpenInline,
                onOpenInlineCollection = onOpenInlineCollection,
                onOpenInlineChart = onOpenInlineChart,
                showUnsupportedFields = showUnsupportedFields
            )
        }
    }
}

/**
 * Renders the field at items[index] by choosing a branch on the editor's runtime type. index must
 * lie within items, and Components only passes values from 0 until fields.size. As an extension on
 * LazyItemScope, it can only be called from inside a lazy list item. fieldPositionId goes to every
 * memoised handler, while the image, barcode and collection branches derive their own position id
 * from fieldPositionMap in the same way.
 */
@Composable
internal fun LazyItemScope.ComponentsItemContent(
    items: List<ComponentEditor>,
    index: Int,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
    fieldPositionId: String,
    mode: Mode,
    onFieldChange: (ComponentEvent<*>) -> Unit,
    onFocus: (ComponentEvent<*>) -> Unit,
    onBlur: (ComponentEvent<*>) -> Unit,
    origin: Origin,
    decoratorConfig: DecoratorConfig,
    hideLegalVerbiage: Boolean,
    maxAllowedSizeMB: Int?,
    onOpenInlineSignature: ((SignatureEditor) -> Unit)?,
    onUpload: (suspend (ComponentEvent<out AbstractFileEditor>) -> List<String>)?,
    onDelete: ((ComponentEvent<out AbstractFileEditor>) -> Unit)?,
    onOpenInlineImage: ((ImageEditor) -> Unit)?,
    onCapture: (suspend (ComponentEvent<out AbstractCompStringEditor>) -> String?)?,
    showTables: Boolean,
    preview: Int,
    showUnsupportedColumns: Boolean,
    showRowNumbers: Boolean,
    license: License,
    singleClickRowEdit: Boolean,
    onOpenInline: ((TableEditor) -> Unit)?,
    onOpenInlineCollection: ((CollectionEditor) -> Unit)?,
    onOpenInlineChart: ((ChartEditor) -> Unit)?,
    showUnsupportedFields: Boolean
) {
    // The editor is read once per composition, and the when below smart-casts it to the matched
    // type inside each branch.
    val component = items[index]
    // Branches are tested top to bottom and the first matching type wins, so a subtype placed
    // after one of its supertypes would never reach its own branch. Every handler branch remembers
    // its handler under the same eleven keys. A change to any of them, including a new editor
    // instance at the same position, builds a new handler. origin and decoratorConfig are not keys
    // because the handlers do not receive them.
    when (component) {
        is TextEditor -> {
            // Memoize callback to prevent unnecessary recompositions
            val textCallback = remember(
                page, documentId, documentIdentifier, fileId, fieldPositionMap,
                fieldPositionId, mode, onFieldChange, onFocus, onBlur, component
            ) {
                // Built only when a remember key changes. It bundles the page, the document
                // identifiers, the position data, the mode and the callbacks with this editor, so
                // JoyTextComponent gets the same callback instance across recompositions.
                TextEditorHandler(
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap,
                    fieldPositionId = fieldPositionId,
                    mode = mode,
                    onFieldChange = onFieldChange,
                    onFocus = onFocus,
                    onBlur = onBlur,
                    editor = component
                )
            }
            // Single-line text allows one line and at most one visible image. The decorator
            // callback is rebuilt by decoratorClick on every composition, unlike the remembered
            // handler, and it receives onFocus rather than onFieldChange.
            JoyTextComponent(
                component = component,
                mode = mode,
                origin = origin,
                singleImageCard = true,
                maxLines = 1,
                maxVisibleImages = 1,
                decoratorConfig = decoratorConfig,
                onFieldChange = textCallback,
                modifier = fullWidthModifier,
                decoratorClick = decoratorClick(
                    component = component,
                    onFocus = onFocus,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap
                )
            )
        }

        is BlockEditor -> {
            // Block fields get no handler and no mode, so the component has no change callback. It
            // receives the raw FieldPosition, which is null when the map has no entry for this
            // component id.
            JoyBlockComponent(
                editor = component,
                position = fieldPositionMap[component.component.id],
                modifier = fullWidthModifier,
                decoratorConfig = decoratorConfig,
                onDecoratorClick = decoratorClick(
                    component = component,
                    onFocus = onFocus,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap
                )
            )
        }

        is TextAreaEditor -> {
            // Memoize callback to prevent unnecessary recompositions
            val textAreaCallback = remember(
                page, documentId, documentIdentifier, fileId, fieldPositionMap,
                fieldPositionId, mode, onFieldChange, onFocus, onBlur, component
            ) {
                // Built the same way as the text handler and under identical keys, but it wraps
                // the text-area editor.
                TextAreaEditorHandler(
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap,
                    fieldPositionId = fieldPositionId,
                    mode = mode,
                    onFieldChange = onFieldChange,
                    onFocus = onFocus,
                    onBlur = onBlur,
                    editor = component
                )
            }
            // Text areas reuse JoyTextComponent and differ from single-line text only in allowing
            // five lines and three visible images.
            JoyTextComponent(
                component = component,
                mode = mode,
                origin = origin,
                singleImageCard = true,
                maxLines = 5,
                maxVisibleImages = 3,
                decoratorConfig = decoratorConfig,
                onFieldChange = textAreaCallback,
                modifier = fullWidthModifier,
                decoratorClick = decoratorClick(
                    component = component,
                    onFocus = onFocus,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap
                )
            )
        }

        is NumberEditor -> {
            // Memoize callback to prevent unnecessary recompositions
            val numberCallback = remember(
                page, documentId, documentIdentifier, fileId, fieldPositionMap,
                fieldPositionId, mode, onFieldChange, onFocus, onBlur, component
            ) {
                // Number editors get their own handler type, with the same eleven inputs and
                // remember keys as the other handlers.
                NumberEditorHandler(
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap,
                    fieldPositionId = fieldPositionId,
                    mode = mode,
                    onFieldChange = onFieldChange,
                    onFocus = onFocus,
                    onBlur = onBlur,
                    editor = component
                )
            }
            // imageOnly is set here, as it is for dropdowns and barcodes. Lines and visible images
            // are capped at one, as for single-line text.
            JoyNumberComponent(
                component = component,
                modifier = fullWidthModifier,
                imageOnly = true,
                maxLines = 1,
                maxVisibleImages = 1,
                decoratorConfig = decoratorConfig,
                origin = origin,
                onFieldChange = numberCallback,
                mode = mode,
                decoratorClick = decoratorClick(
                    component = component,
                    onFocus = onFocus,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap
                )
            )
        }

        is SignatureEditor -> {
            // The signature handler is remembered inline as the onSignal argument, under the same
            // keys as elsewhere. onOpenInline receives the nullable onOpenInlineSignature callback
            // unchanged. The maximum upload size and hideLegalVerbiage come straight from the
            // caller.
            JoySignatureComponent(
                editor = component,
                mode = mode,
                hideLegalVerbiage = hideLegalVerbiage,
                origin = origin,
                maxAllowedSizeMB = maxAllowedSizeMB,
                position = fieldPositionMap[component.component.id],
                decoratorConfig = decoratorConfig,
                modifier = fullWidthModifier,
                onSignal = remember(
                    page, documentId, documentIdentifier, fileId, fieldPositionMap,
                    fieldPositionId, mode, onFieldChange, onFocus, onBlur, component
                ) {
                    // Constructed only when one of the remember keys changes, not on every
                    // recomposition of the signature item.
                    SignatureEditorHandler(
                        page = page,
                        documentId = documentId,
                        documentIdentifier = documentIdentifier,
                        fileId = fileId,
                        fieldPositionMap = fieldPositionMap,
                        fieldPositionId = fieldPositionId,
                        mode = mode,
                        onFieldChange = onFieldChange,
                        onFocus = onFocus,
                        onBlur = onBlur,
                        editor = component
                    )
                },
                onOpenInline = onOpenInlineSignature,
                onDecoratorClick = decoratorClick(
                    component = component,
                    onFocus = onFocus,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap
                )
            )
        }

        is DateEditor -> {
            // Memoize callback to prevent unnecessary recompositions
            val dateCallback = remember(
                page, documentId, documentIdentifier, fileId, fieldPositionMap,
                fieldPositionId, mode, onFieldChange, onFocus, onBlur, component
            ) {
                // Date editors get a DateEditorHandler built from the shared context, and it
                // becomes the component's onSignal below.
                DateEditorHandler(
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap,
                    fieldPositionId = fieldPositionId,
                    mode = mode,
                    onFieldChange = onFieldChange,
                    onFocus = onFocus,
                    onBlur = onBlur,
                    editor = component
                )
            }
            // position is the raw map lookup and may be null. The component receives both the
            // remembered handler and a freshly built decorator callback.
            JoyDateComponent(
                editor = component,
                modifier = fullWidthModifier,
                position = fieldPositionMap[component.component.id],
                origin = origin,
                mode = mode,
                onSignal = dateCallback,
                onDecoratorClick = decoratorClick(
                    component = component,
                    onFocus = onFocus,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap
                ),
                decoratorConfig = decoratorConfig,
            )
        }

        is DropdownEditor -> {
            // Memoize callback to prevent unnecessary recompositions
            val dropdownCallback = remember(
                page, documentId, documentIdentifier, fileId, fieldPositionMap,
                fieldPositionId, mode, onFieldChange, onFocus, onBlur, component
            ) {
                // The dropdown handler wraps the same context as the other handlers and is rebuilt
                // only when a key changes.
                DropdownEditorHandler(
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap,
                    fieldPositionId = fieldPositionId,
                    mode = mode,
                    onFieldChange = onFieldChange,
                    onFocus = onFocus,
                    onBlur = onBlur,
                    editor = component
                )
            }
            // Dropdowns are rendered with imageOnly set and take the remembered handler as
            // onSignal.
            JoyDropComponent(
                editor = component,
                mode = mode,
                origin = origin,
                modifier = fullWidthModifier,
                imageOnly = true,
                onSignal = dropdownCallback,
                onDecoratorClick = decoratorClick(
                    component = component,
                    onFocus = onFocus,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap
                ),
                decoratorConfig = decoratorConfig,
            )
        }

        is MultiSelectEditor -> {
            // Memoize callback to prevent unnecessary recompositions
            val multiSelectCallback = remember(
                page, documentId, documentIdentifier, fileId, fieldPositionMap,
                fieldPositionId, mode, onFieldChange, onFocus, onBlur, component
            ) {
                // Multi-select uses its own handler type but the same construction and keys as the
                // others.
                MultiSelectEditorHandler(
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap,
                    fieldPositionId = fieldPositionId,
                    mode = mode,
                    onFieldChange = onFieldChange,
                    onFocus = onFocus,
                    onBlur = onBlur,
                    editor = component
                )
            }
            // Unlike the dropdown, no imageOnly flag is passed here, so the component's own
            // default applies.
            JoyMultiSelectComponent(
                editor = component,
                mode = mode,
                origin = origin,
                modifier = fullWidthModifier,
                onSignal = multiSelectCallback,
                onDecoratorClick = decoratorClick(
                    component = component,
                    onFocus = onFocus,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap
                ),
                decoratorConfig = decoratorConfig,
            )
        }

        is ImageEditor -> {
            // Raw lookup by component id, which is null when the page has no position for this
            // field.
            val fieldPosition = fieldPositionMap[component.component.id]
            // The position id passed to the image component, falling back to an empty string when
            // the lookup above found nothing.
            val compId = fieldPosition?.id ?: ""
            // Memoize callback to prevent unnecessary recompositions
            val imageCallback = remember(
                page, documentId, documentIdentifier, fileId, fieldPositionMap,
                fieldPositionId, mode, onFieldChange, onFocus, onBlur, component
            ) {
                // Memoised like the other handlers. It serves as the component's onSignal, while
                // uploads and deletions go through onUpload and onDelete instead.
                ImageEditorHandler(
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap,
                    fieldPositionId = fieldPositionId,
                    mode = mode,
                    onFieldChange = onFieldChange,
                    onFocus = onFocus,
                    onBlur = onBlur,
                    editor = component
                )
            }
            // Image fields take the document identifiers, the page and the position id directly.
            // They also get the size limit, the nullable upload and delete callbacks, the
            // remembered handler and the nullable onOpenInlineImage.
            JoyImageComponent(
                editor = component,
                mode = mode,
                origin = origin,
                page = page,
                documentId = documentId,
                documentIdentifier = documentIdentifier,
                fileId = fileId,
                fieldPositionId = compId,
                modifier = fullWidthModifier,
                maxAllowedSizeMB = maxAllowedSizeMB,
                onUpload = onUpload,
                onDelete = onDelete,
                onSignal = imageCallback,
                onDecoratorClick = decoratorClick(
                    component = component,
                    onFocus = onFocus,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap
                ),
                onOpenInline = onOpenInlineImage,
                decoratorConfig = decoratorConfig
            )
        }

        is BarcodeEditor -> {
            // The same raw lookup as in the image branch, and null when no position exists for the
            // component id.
            val fieldPosition = fieldPositionMap[component.component.id]
            // Falls back to an empty string when no position was found, and is passed as compId
            // below.
            val compId = fieldPosition?.id ?: ""
            // Memoize callback to prevent unnecessary recompositions
            val barcodeCallback = remember(
                page, documentId, documentIdentifier, fileId, fieldPositionMap,
                fieldPositionId, mode, onFieldChange, onFocus, onBlur, component
            ) {
                // The barcode handler is built with the same inputs and keys as every other
                // handler.
                BarcodeEditorHandler(
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap,
                    fieldPositionId = fieldPositionId,
                    mode = mode,
                    onFieldChange = onFieldChange,
                    onFocus = onFocus,
                    onBlur = onBlur,
                    editor = component
                )
            }
            // Barcodes show one line and one image, with imageOnly set. onCapture is the caller's
            // nullable suspend callback, which returns a captured string or null, and it is passed
            // through unchanged.
            JoyBarcodeComponent(
                component = component,
                modifier = fullWidthModifier,
                imageOnly = true,
                page = page,
                documentId = documentId,
                documentIdentifier = documentIdentifier,
                fileId = fileId,
                compId = compId,
                origin = origin,
                maxLines = 1,
                maxVisibleImages = 1,
                mode = mode,
                onCapture = onCapture,
                onFieldChange = barcodeCallback,
                decoratorClick = decoratorClick(
                    component = component,
                    onFocus = onFocus,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap
                ),
                decoratorConfig = decoratorConfig,
            )
        }

        is TableEditor -> {
            // When showTables is false, the item renders nothing and leaves an empty lazy item at
            // this position.
            if (showTables) {
                // Tables receive the remembered TableEditorHandler as onChange and also the raw
                // onFieldChange, onFocus and onBlur callbacks. They take preview, row-number,
                // row-edit and license settings that most other field types do not receive.
                JoyTableComponent(
                    modifier = fullWidthModifier,
                    component = component,
                    mode = mode,
                    preview = preview,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPosition = fieldPositionMap[component.component.id],
                    page = page,
                    showUnsupportedColumns = showUnsupportedColumns,
                    maxAllowedSizeInMB = maxAllowedSizeMB,
                    showRowNumbers = showRowNumbers,
                    license = license,
                    singleClickRowEdit = singleClickRowEdit,
                    onUpload = onUpload,
                    onDelete = onDelete,
                    onCapture = onCapture,
                    onChange = remember(
                        page, documentId, documentIdentifier, fileId, fieldPositionMap,
                        fieldPositionId, mode, onFieldChange, onFocus, onBlur, component
                    ) {
                        // Rebuilt only when a remember key changes. When showTables is false, this
                        // remember is never reached.
                        TableEditorHandler(
                            page = page,
                            documentId = documentId,
                            documentIdentifier = documentIdentifier,
                            fileId = fileId,
                            fieldPositionMap = fieldPositionMap,
                            fieldPositionId = fieldPositionId,
                            mode = mode,
                            onFieldChange = onFieldChange,
                            onFocus = onFocus,
                            onBlur = onBlur,
                            editor = component
                        )
                    },
                    onFieldChange = onFieldChange,
                    onBlur = onBlur,
                    onFocus = onFocus,
                    decoratorClick = decoratorClick(
                        component = component,
                        onFocus = onFocus,
                        page = page,
                        documentId = documentId,
                        documentIdentifier = documentIdentifier,
                        fileId = fileId,
                        fieldPositionMap = fieldPositionMap
                    ),
                    onOpenTableFullscreen = onOpenInline,
                    decoratorConfig = decoratorConfig,
                )
            }

        }

        is CollectionEditor -> {
            // Collections share the showTables gate with tables.
            if (showTables) {
                // Both conditions must hold: the license must report itself valid, and the
                // collectionField claim must equal true. A missing claim, or a claim stored as
                // another type such as the string "true", fails the equality check, and then the
                // collection renders nothing.
                if (license.isValid() && (license.claims["collectionField"] == true)) {
                    // The position id is looked up again here from fieldPositionMap, giving an
                    // empty string when there is no entry.
                    JoyCollectionComponent(
                        editor = component,
                        mode = mode,
                        documentId = documentId,
                        documentIdentifier = documentIdentifier,
                        fileId = fileId,
                        fieldPositionId = fieldPositionMap[component.component.id]?.id ?: "",
                        preview = preview,
                        modifier = fullWidthModifier,
                        maxAllowedSizeMB = maxAllowedSizeMB,
                        license = license,
                        page = page,
                        showRowNumbers = showRowNumbers,
                        singleClickRowEdit = singleClickRowEdit,
                        onUpload = onUpload,
                        onDelete = onDelete,
                        onCapture = onCapture?.let { capture ->
                            remember(capture) {
                                // Adapts the caller's capture, whose result may be null, to the
                                // non-null String this component expects. A null result becomes an
                                // empty string, and any other result passes through. The adapter
                                // is remembered under capture alone, so it keeps its identity
                                // while the same capture function is supplied. If onCapture is
                                // null, the collection receives null.
                                val f: suspend (ComponentEvent<AbstractCompStringEditor>) -> String = { e -> capture(e) ?: "" }
                                // The explicit function type on f fixes the lambda's parameter and
                                // return types, and f is returned as the remembered value.
                                f
                            }
                        },
                        onSignal = remember(
                            page, documentId, documentIdentifier, fileId, fieldPositionMap,
                            fieldPositionId, mode, onFieldChange, onFocus, onBlur, component
                        ) {
                            // The collection handler is memoised under the same keys. Like tables,
                            // the collection also receives the raw onFieldChange, onFocus and
                            // onBlur callbacks.
                            CollectionEditorHandler(
                                page = page,
                                documentId = documentId,
                                documentIdentifier = documentIdentifier,
                                fileId = fileId,
                                fieldPositionMap = fieldPositionMap,
                                fieldPositionId = fieldPositionId,
                                mode = mode,
                                onFieldChange = onFieldChange,
                                onFocus = onFocus,
                                onBlur = onBlur,
                                editor = component
                            )
                        },
                        onFieldChange = onFieldChange,
                        onBlur = onBlur,
                        onFocus = onFocus,
                        onDecoratorClick = decoratorClick(
                            component = component,
                            onFocus = onFocus,
                            page = page,
                            documentId = documentId,
                            documentIdentifier = documentIdentifier,
                            fileId = fileId,
                            fieldPositionMap = fieldPositionMap
                        ),
                        showUnsupportedColumns = showUnsupportedColumns,
                        onOpenInline = onOpenInlineCollection,
                        decoratorConfig = decoratorConfig,
                    )
                }
            }
        }

        is ChartEditor -> {
            // Charts are rendered without the showTables gate or a license check. The remembered
            // handler is the onFieldChange callback, and the nullable onOpenInlineChart is passed
            // as the full-screen opener.
            JoyChartComponent(
                modifier = fullWidthModifier,
                component = component,
                mode = mode,
                onFieldChange = remember(
                    page, documentId, documentIdentifier, fileId, fieldPositionMap,
                    fieldPositionId, mode, onFieldChange, onFocus, onBlur, component
                ) {
                    // Built from the same context as the other handlers and rebuilt only when a
                    // remember key changes.
                    ChartEditorHandler(
                        page = page,
                        documentId = documentId,
                        documentIdentifier = documentIdentifier,
                        fileId = fileId,
                        fieldPositionMap = fieldPositionMap,
                        fieldPositionId = fieldPositionId,
                        mode = mode,
                        onFieldChange = onFieldChange,
                        onFocus = onFocus,
                        onBlur = onBlur,
                        editor = component
                    )
                },
                decoratorClick = decoratorClick(
                    component = component,
                    onFocus = onFocus,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionMap = fieldPositionMap
                ),
                onOpenChartFullscreen = onOpenInlineChart,
                decoratorConfig = decoratorConfig,
            )
        }

        else -> {
            // Show warning for unsupported components only if showUnsupportedFields is true
            if (showUnsupportedFields) {
                // The label prefers UnknownEditor.typeName. For any other unmatched editor, or
                // when typeName is null, it falls back to the name of component.type. For example,
                // an UnknownEditor with typeName "rating" shows: Unsupported `rating` type. When
                // showUnsupportedFields is false, the item is empty.
                Text(
                    text = "Unsupported `${(component as? UnknownEditor)?.typeName ?: component.type.name}` type",
                )
            }
        }
    }
}
