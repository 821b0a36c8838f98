package telriren.number

import telriren.Signal

/** Digits with grouping commas, an optional leading minus and one decimal point, as typed so far. */
private val numberInput = Regex("^-?[\\d,]*(\\.\\d*)?$")

/**
 * Whether this text is a number being typed: "", "-", "1,234", "12.", ".5" and "-0.25" pass;
 * letters, a second point or a misplaced minus do not.
 */
fun String.isValidNumberFormat(): Boolean = numberInput.matches(this)

/** How a number is written in an input: no trailing ".0" ("12", "12.5"), never in E notation. */
internal fun Double?.toNumberText(): String =
    this?.takeIf { it.isFinite() }?.toBigDecimal()?.stripTrailingZeros()?.toPlainString().orEmpty()

/**
 * The Change of a cleared number. Its value is null; the signal only says that the field changed,
 * and its receivers read no value from it.
 */
@Suppress("UNCHECKED_CAST")
internal fun clearedNumberSignal(): Signal<Double> = Signal.Change(null) as Signal<Double>

