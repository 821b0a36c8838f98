package telriren.editors.text

import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ChangeHook
import telriren.fields.Field
import telriren.schemas.Schema

/** A one-line text field. */
class TextEditor(
    component: Schema,
    field: Field,
    value: String?,
    hook: ChangeHook = ChangeHook.none,
) : AbstractCompStringEditor(component, field, value, hook)
