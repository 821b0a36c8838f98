package telriren.number

/** Digits with grouping commas, an optional leading minus and one decimal point, as typed so far. */
private val numberInput = Regex("^-?[\\d,]*(\\.\\d*)?$")

/**
 * Whether this text is a number being typed: "", "-", "1,234", "12.", ".5" and "-0.25" pass;
 * letters, a second point or a misplaced minus do not.
 */
fun String.isValidNumberFormat(): Boolean = numberInput.matches(this)
