package telriren.editors.barcode

import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ChangeHook
import telriren.fields.Field
import telriren.schemas.Schema

/** A barcode field: its value is the code's text, typed or captured. */
class BarcodeEditor(
    component: Schema,
    field: Field,
    value: String?,
    hook: ChangeHook = ChangeHook.none,
) : AbstractCompStringEditor(component, field, value, hook)
