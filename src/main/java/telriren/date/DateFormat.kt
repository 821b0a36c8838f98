package telriren.date

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/** The format used when a field position gives none. */
internal const val DEFAULT_DATE_FORMAT = "MM/dd/yyyy"

/**
 * Longer alternatives come first because the regex takes the first one that matches at a position.
 * This way MMMM is read as one token and not as MM twice, and MM is not read as M M.
 */
private val dateTokens = Regex("YYYY|yyyy|YY|yy|MMMM|MMM|MM|M|DD|dd|D|d|HH|H|hh|h|mm|m|ss|s|A|a")

/** Whether [format] shows a time of day (hours or minutes). */
internal fun hasTime(format: String?): Boolean = format != null && format.any { it == 'H' || it == 'h' || it == 'm' }

/** Whether [format] shows a date (year, month or day). */
internal fun hasDate(format: String?): Boolean = format == null || format.any { it in "YyMDd" }

/**
 * [millis] shown in [zone] with a token [format] (`MM/dd/yyyy hh:mm a`): yyyy yy, MMMM MMM MM M,
 * dd d, HH H (24 h), hh h (12 h), mm m, ss s, a (AM/PM); the upper-case YYYY YY DD D and A are
 * read the same way. Other characters stay as written.
 */
@OptIn(ExperimentalTime::class)
internal fun formatDate(millis: Long, format: String?, zone: TimeZone): String {
    val t = Instant.fromEpochMilliseconds(millis).toLocalDateTime(zone)
    // Text that matches no token is copied unchanged.
    return (format ?: DEFAULT_DATE_FORMAT).replace(dateTokens) { token(it.value, t) }
}

/**
 * Only strings matched by dateTokens reach here, so the else branch sees only A or a.
 */
private fun token(token: String, t: LocalDateTime): String {
    // Hours 0 and 12 both show as 12. Hour 0 is 12 AM, hour 13 is 1 PM.
    val hour12 = (t.hour % 12).let { if (it == 0) 12 else it }
    // The Month enum name is put in title case, so JANUARY becomes January; MMM then takes Jan.
    val monthName = t.month.name.lowercase().replaceFirstChar { it.uppercase() }
    // YY keeps the last two digits, padded: year 2005 gives 05.
    return when (token) {
        "YYYY", "yyyy" -> t.year.toString().padStart(4, '0')
        "YY", "yy" -> (t.year % 100).toString().padStart(2, '0')
        "MMMM" -> monthName
        "MMM" -> monthName.take(3)
        "MM" -> t.month.number.toString().padStart(2, '0')
        "M" -> t.month.number.toString()
        "DD", "dd" -> t.day.toString().padStart(2, '0')
        "D", "d" -> t.day.toString()
        "HH" -> t.hour.toString().padStart(2, '0')
        "H" -> t.hour.toString()
        "hh" -> hour12.toString().padStart(2, '0')
        "h" -> hour12.toString()
        "mm" -> t.minute.toString().padStart(2, '0')
        "m" -> t.minute.toString()
        "ss" -> t.second.toString().padStart(2, '0')
        "s" -> t.second.toString()
        else -> if (t.hour < 12) "AM" else "PM"
    }
}
