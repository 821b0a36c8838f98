package telriren.utils.textFlow

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize

/** Where the obstacle sits: the text flows beside it, then below it. */
enum class TextFlowLayoutObstacleAlignment {
    TopStart,
    TopEnd,
}

/**
 * The two measured blocks of a text flow: [topTextResult] beside the obstacle, [bottomTextResult]
 * below it (null when the whole text fits beside), and [topTextHeight], where the bottom block
 * starts.
 */
class TextFlowLayoutResult(
    val topTextResult: TextLayoutResult?,
    val bottomTextResult: TextLayoutResult?,
    val topTextHeight: Int,
)

/**
 * Splits [inputText] into the lines that sit beside the obstacle (width [maxWidth] minus the
 * obstacle's width, as many lines as start within the obstacle's height) and the rest, laid out
 * below at the full width.
 */
fun measureTextFlow(
    textMeasurer: TextMeasurer,
    inputText: AnnotatedString,
    obstacleSize: IntSize,
    maxWidth: Int,
    overflow: TextOverflow,
    softWrap: Boolean,
    maxLines: Int,
    style: TextStyle,
): TextFlowLayoutResult {
    /**
     * Constraints rejects a negative max width, so the width is clamped to 0.
     */
    fun measure(text: AnnotatedString, width: Int, lines: Int) = textMeasurer.measure(
        text = text,
        style = style,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = lines,
        constraints = Constraints(maxWidth = width.coerceAtLeast(0)),
    )

    val topWidth = maxWidth - obstacleSize.width
    // No room beside the obstacle: everything goes below it.
    if (topWidth <= 0) {
        // The bottom block starts at the obstacle's height, since no text sits beside it.
        return TextFlowLayoutResult(null, measure(inputText, maxWidth, maxLines), obstacleSize.height)
    }
    /**
     * The whole text is laid out at the narrow width only to learn where its lines break.
     */
    val whole = measure(inputText, topWidth, maxLines)
    var linesBeside = 1
    /**
     * At least one line always sits beside the obstacle. Counted lines start above its bottom:
     * with 20px lines and a 50px obstacle, tops 0, 20 and 40 count, 60 does not, so 3 lines.
     */
    while (linesBeside < whole.lineCount && whole.getLineTop(linesBeside) < obstacleSize.height) {
        linesBeside++
    }
    /**
     * One block is enough when every line fits beside, or when the line budget is spent beside the
     * obstacle.
     */
    if (whole.lineCount <= linesBeside || linesBeside >= maxLines) {
        return TextFlowLayoutResult(whole, null, whole.size.height)
    }
    /**
     * The character offset where the last line beside ends; the rest of the text starts there.
     */
    val split = whole.getLineEnd(linesBeside - 1)
    /**
     * The top part is measured again from its own text so it holds exactly those lines.
     */
    val top = measure(inputText.subSequence(0, split), topWidth, linesBeside)
    /**
     * The bottom part gets the full width and what is left of maxLines. That is at least 1,
     * because linesBeside < maxLines here.
     */
    val bottom = measure(inputText.subSequence(split, inputText.length), maxWidth, maxLines - linesBeside)
    return TextFlowLayoutResult(top, bottom, top.size.height)
}

/** The size of the whole flow: the full width, and the taller of the top block and the obstacle plus the bottom block. */
fun calculateBoxSize(
    density: Density,
    textFlowLayoutResult: TextFlowLayoutResult,
    obstacleSize: IntSize,
    constraints: Constraints,
): DpSize {
    val topWidth = (textFlowLayoutResult.topTextResult?.size?.width ?: 0) + obstacleSize.width
    val width = if (constraints.hasBoundedWidth) constraints.maxWidth
    else maxOf(topWidth, textFlowLayoutResult.bottomTextResult?.size?.width ?: 0)
    // The taller of the top block and the obstacle, plus the bottom block: top 60, obstacle 50 and
    // bottom 40 give 100.
    val height = maxOf(textFlowLayoutResult.topTextHeight, obstacleSize.height) +
        (textFlowLayoutResult.bottomTextResult?.size?.height ?: 0)
    return with(density) { DpSize(width.toDp(), height.toDp()) }
}

/** The horizontal offset of the top block: past the obstacle when it sits at the start. */
fun calculateTopBlockOffset(
    obstacleSize: IntSize,
    obstacleAlignment: TextFlowLayoutObstacleAlignment,
): Int = when (obstacleAlignment) {
    // TopStart moves the top block right by the obstacle's width; TopEnd leaves it at 0 with the
    // obstacle to its right.
    TextFlowLayoutObstacleAlignment.TopStart -> obstacleSize.width
    TextFlowLayoutObstacleAlignment.TopEnd -> 0
}

/**
 * A title that flows around [trailingContent], which sits at the top end: the text takes the
 * room beside it, then continues below it. [isRequired] adds the asterisk (red when not
 * [isValid]); [id] names the test tag.
 */
@Composable
fun TextFlow(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    isRequired: Boolean = false,
    isValid: Boolean = true,
    id: String = "",
    trailingContent: @Composable () -> Unit = {},
) {
    val textMeasurer = rememberTextMeasurer()
    SubcomposeLayout(modifier) { constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        // The obstacle is measured first because its size sets the room the text gets. The loose
        // constraints keep it from being stretched to the layout's minimum.
        val obstacle = subcompose("obstacle", trailingContent).map { it.measure(loose) }
        // With several root nodes the size is their widest and tallest; with none it is 0 and the
        // text takes the full width.
        val obstacleSize = IntSize(obstacle.maxOfOrNull { it.width } ?: 0, obstacle.maxOfOrNull { it.height } ?: 0)
        // Without a bounded width the text takes one line beside the obstacle.
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth
        else textMeasurer.measure(text, style).size.width + obstacleSize.width + 1
        // Only the width is bounded; the text may grow as tall as it needs.
        val textConstraints = Constraints(maxWidth = width)
        val texts = subcompose("text") {
            TextFlowBox(
                text = AnnotatedString(text),
                obstacleSize = obstacleSize,
                obstacleAlignment = TextFlowLayoutObstacleAlignment.TopEnd,
                constraints = textConstraints,
                style = style,
                isRequired = isRequired,
                isValid = isValid,
                id = id,
            )
        }.map { it.measure(loose) }
        // The taller of the text and the obstacle, clamped to what the parent allows.
        val height = maxOf(texts.maxOfOrNull { it.height } ?: 0, obstacleSize.height)
            .coerceIn(constraints.minHeight, constraints.maxHeight)
        layout(width.coerceIn(constraints.minWidth, constraints.maxWidth), height) {
            texts.forEach { it.place(0, 0) }
            // The obstacle's right edge meets the text width, matching the TopEnd alignment given
            // to TextFlowBox.
            obstacle.forEach { it.place(width - obstacleSize.width, 0) }
        }
    }
}
