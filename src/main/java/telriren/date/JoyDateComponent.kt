/*
 * Renders a date field as a label row above a read-only outlined text field, both fed from the
 * editor's live state. JoyDatetimeComponent supplies the formatted value, an interaction source,
 * focus handles and a calendar callback to the content lambda. The lambda draws the text field and
 * then, when editable, at most one trailing button: add when the date is null or 0, delete when it
 * is positive. Deleting writes null to the editor and reports Signal.Change(null) through
 * onSignal.
 */
package telriren.date

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.rememberLive
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.FieldPosition
import telriren.Mode
import telriren.Signal
import telriren.editors.date.DateEditor
import telriren.editors.table.Origin
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.visibility.Visibility

/**
 * The field is read-only when either the editor is disabled or the mode is Mode.readonly; that
 * flag hides both trailing buttons and squares off the field's corners.
 */
@Composable
fun JoyDateComponent(
    editor: DateEditor,
    modifier: Modifier = Modifier,
    position: FieldPosition?,
    origin: Origin,
    mode: Mode,
    onSignal: (Signal<Long?>) -> Unit,
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    decoratorConfig: DecoratorConfig
) {

    // Visibility, validity and data below are all read from this state object, not from the editor
    // directly.
    val state = editor.state.rememberLive()
    // Keyed on visibility, so the flag is recomputed only when visibility changes; any value other
    // than Hidden counts as visible.
    val isVisible = remember(state.visibility) {
        state.visibility != Visibility.Hidden
    }

    val readonly = (editor.disabled || mode == Mode.readonly)


    // When isVisible is false, JoyComponent receives false for the label and field together.
    JoyComponent(isVisible = isVisible, modifier = modifier) {

        // Passes validity only for required fields; otherwise validity is null.
        JoyFieldLabel(
            modifier = Modifier,
            title = editor.title,
            validity = editor.required.takeIf { it }?.let { state.validity },
            hasTrailingIcon = editor.tip?.visible ?: false,
            decorators = editor.decorators.rememberLive(),
            onDecoratorClick = onDecoratorClick,
            visibleLimitInFields = decoratorConfig.visibleLimitInFields,
            actions = {
                editor.tip?.let {
                    // Shown only when the editor has a tip; hasTrailingIcon above follows
                    // tip.visible and is false when there is no tip.
                    JoyTip(it, editor.id)
                }
            },
            id = editor.id
        )



        // onOpenDialog is a no-op here, so opening the calendar goes only through onCalendarClick
        // in the content. format is null when no position is given.
        JoyDatetimeComponent(
            editorState = state, editor = editor,
            format = position?.format, timeZone = editor.timeZone,
            origin = origin,
            readonly = readonly,
            onOpenDialog = {},
            onSignal = onSignal,
            content = { value, interactionSource, focusRequester, focus, onCalendarClick ->



                val contentColor =
                    if (value.isBlank()) MaterialTheme.colorScheme.outline else LocalContentColor.current



                OutlinedTextField(
                    value = value.ifBlank { "-Select date-" },
                    onValueChange = { },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("comp-output-${editor.id}")
                    ,
                    readOnly = true,
                    textStyle = MaterialTheme.typography.bodyMedium,
                    shape = if (readonly) {
                        // Read-only fields keep uniform extraSmall corners.
                        MaterialTheme.shapes.extraSmall
                    } else {
                        // Editable fields take their end corners from extraLarge's start corners;
                        // the start corners stay extraSmall.
                        MaterialTheme.shapes.extraSmall.copy(
                            topEnd = MaterialTheme.shapes.extraLarge.topStart,
                            bottomEnd = MaterialTheme.shapes.extraLarge.bottomStart
                        )
                    },
                    keyboardOptions = KeyboardOptions(
                        showKeyboardOnFocus = false,
                    ),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = contentColor,
                        unfocusedTextColor = contentColor,
                    ),
                    interactionSource = interactionSource
                )



                if (!readonly && (state.data == null || (state.data ?: 0) == 0L)) {

                    // Null and 0 are both treated as empty, so data = 0L still shows this button.
                    // The click requests focus on the field before calling onCalendarClick.
                    FilledTonalIconButton(
                        modifier = Modifier
                            .testTag("comp-input-${editor.id}")
                            .size(width = 96.dp, height = 44.dp)
                            .padding(end = 6.dp)
                            .align(Alignment.CenterEnd),

                        onClick = {
                            focusRequester.requestFocus()
                            onCalendarClick()
                        }, enabled = !readonly
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.AddCircleOutline,
                            contentDescription = null
                        )
                    }
                    // Returns from the content lambda, so the delete branch below is not evaluated
                    // after the add button.
                    return@JoyDatetimeComponent
                }


                if (!readonly && (state.data ?: 0) > 0L) {

                    // Shown only for a positive value; a negative value such as -5 fails both
                    // conditions and shows no button. The click focuses, clears the editor with
                    // the same origin, emits Signal.Change(null), then blurs, in that order.
                    FilledTonalIconButton(
                        modifier = Modifier
                            .testTag("delete-${editor.id}")
                            .size(width = 72.dp, height = 44.dp)
                            .padding(end = 6.dp)
                            .align(Alignment.CenterEnd),
                        onClick = {


                            focus.focus()

                            editor.setValue(null, origin)
                            onSignal(Signal.Change(null))

                            focus.blur()


                        },
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer
                        )
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Delete,
                            contentDescription = null
                        )
                    }

                    // Ends the content lambda after the delete button.
                    return@JoyDatetimeComponent
                }



            }

        )


    }
}
