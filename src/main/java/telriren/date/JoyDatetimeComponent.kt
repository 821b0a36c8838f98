package telriren.date

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDialog
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import telriren.FocusManager
import telriren.Signal
import telriren.editors.date.DateEditor
import telriren.editors.date.DateEditorState
import telriren.editors.table.Origin
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Date field controller: formats the value (epoch millis) with [format] in [timeZone] (the
 * system's when null) and hands it to [content] with the field's interaction source, focus
 * requester and focus manager. onCalendarClick, or a click on the field, opens the calendar, then
 * the time picker when the format shows a time (only the time picker for a time-only format); the
 * picked moment is written to the editor with [origin] and signalled as a change.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalTime::class)
@Composable
fun JoyDatetimeComponent(
    editorState: DateEditorState,
    editor: DateEditor,
    format: String?,
    timeZone: TimeZone?,
    origin: Origin,
    readonly: Boolean,
    onOpenDialog: () -> Unit,
    onSignal: (Signal<Long?>) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.(
        value: String,
        interactionSource: MutableInteractionSource,
        focusRequester: FocusRequester,
        focus: FocusManager<Long?>,
        onCalendarClick: () -> Unit
    ) -> Unit
) {
    // With no zone given, the system default is read on each composition.
    val zone = timeZone ?: TimeZone.currentSystemDefault()
    val millis = editorState.data
    // The string is formatted again only when the millis, format or zone change. An empty value
    // shows "".
    val value = remember(millis, format, zone) { millis?.let { formatDate(it, format, zone) } ?: "" }
    val interactionSource = remember { MutableInteractionSource() }
    val focusRequester = remember { FocusRequester() }
    // The focus manager is rebuilt when onSignal or readonly changes, so it never signals through
    // an outdated callback.
    val focus = remember(onSignal, readonly) { FocusManager(onSignal, readonly) {} }

    // The step shown: null, the calendar, or the time picker for the date picked (UTC midnight).
    var pickDate by remember { mutableStateOf(false) }
    var pickTimeOn by remember { mutableStateOf<LocalDate?>(null) }
    // The value in the field's zone, or now when empty: the pickers start from it.
    val current = (millis?.let { Instant.fromEpochMilliseconds(it) } ?: Clock.System.now()).toLocalDateTime(zone)

    // Readonly makes this a no-op. Focus and onOpenDialog come before the dialog is shown.
    val onCalendarClick: () -> Unit = {
        if (!readonly) {
            focus.focus()
            onOpenDialog()
            if (hasDate(format)) {
                pickDate = true
            } else {
                // A time-only format skips the calendar. The time is set on the current value's
                // date in the field's zone, or today's when empty.
                pickTimeOn = current.date
            }
        }
    }
    // Every way out of either dialog comes here: dismiss, Cancel, OK without a date, and after
    // commit.
    val close = {
        pickDate = false
        pickTimeOn = null
        focus.blur()
    }
    // The date and time are read as wall-clock values in the field's zone. The editor is set
    // before the Change signal, so a listener sees the new value.
    val commit = { date: LocalDate, time: LocalTime ->
        val picked = LocalDateTime(date, time).toInstant(zone).toEpochMilliseconds()
        editor.setValue(picked, origin)
        onSignal(Signal.Change(picked))
        close()
    }

    // A click on the (read-only) text field opens the calendar as well.
    val openOnPress by rememberUpdatedState(onCalendarClick)
    // The effect's key is the remembered source, so the collector starts once. It calls the latest
    // onCalendarClick, so it sees the current readonly and format. Only Release opens the
    // calendar; a cancelled press does not.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { if (it is PressInteraction.Release) openOnPress() }
    }

    Box(modifier.focusRequester(focusRequester)) {
        content(value, interactionSource, focusRequester, focus, onCalendarClick)
    }

    if (pickDate) {
        // The date picker works in millis at UTC midnight, so the local date is passed as its UTC
        // start of day. An empty value preselects nothing.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = millis?.let { current.date.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds() }
        )
        DatePickerDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(
                    onClick = {
                        val selected = state.selectedDateMillis
                        if (selected == null) {
                            // OK with no date chosen closes without writing anything.
                            close()
                        } else {
                            // The millis are read back in UTC, not in the field's zone. In a zone
                            // behind UTC, reading them there would give the day before.
                            val date = Instant.fromEpochMilliseconds(selected).toLocalDateTime(TimeZone.UTC).date
                            // The calendar is closed before the time step opens, so only one
                            // dialog shows.
                            pickDate = false
                            // A date-only value keeps the time it had, or starts the day.
                            if (hasTime(format)) {
                                pickTimeOn = date
                            } else {
                                commit(date, if (millis != null) current.time else LocalTime(0, 0))
                            }
                        }
                    }
                ) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        ) {
            DatePicker(state = state)
        }
    }

    // The time picker starts at the current value's time, even when another date was just picked.
    // It uses a 24-hour dial only when the format has H; a null format gives 12 hours.
    pickTimeOn?.let { date ->
        val state = rememberTimePickerState(
            initialHour = current.hour,
            initialMinute = current.minute,
            is24Hour = format?.contains('H') == true
        )
        // Only the hour and minute are taken, so the seconds of the written value are always 0.
        TimePickerDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = { commit(date, LocalTime(state.hour, state.minute)) }) { Text("OK") }
            },
            title = { Text("Select time") },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        ) {
            TimePicker(state = state)
        }
    }
}
