package telriren.editors.text_area

import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ChangeHook
import telriren.fields.Field
import telriren.schemas.Schema

/** A multi-line text field. */
class TextAreaEditor(
    component: Schema,
    field: Field,
    value: String?,
    hook: ChangeHook = ChangeHook.none,
) : AbstractCompStringEditor(component, field, value, hook)
