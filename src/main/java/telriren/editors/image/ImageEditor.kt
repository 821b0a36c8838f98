/*
 * Declares the image field's editor, an AbstractFileEditor with a no-op default hook, and names
 * its state type.
 */
package telriren.editors.image

import telriren.components.internal.AbstractFileComponent
import telriren.editors.components.ChangeHook
import telriren.editors.components.FieldState
import telriren.editors.file.AbstractFileEditor
import telriren.fields.Field
import telriren.utils.Attachment

/**
 * Its value is the list of attachments.
 */
typealias ImageEditorState = FieldState<List<Attachment>>

/** An image field: one image or many ([canSelectMultiple]). */
class ImageEditor(
    component: AbstractFileComponent,
    field: Field,
    value: List<Attachment>,
    hook: ChangeHook = ChangeHook.none,
) : AbstractFileEditor(component, field, value, hook)
