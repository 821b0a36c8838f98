package telriren.utils.textFlow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp

/**
 * Evaluates a text block by first checking if the entire text fits in one go around the obstacle.
 * If not, it evaluates the top and bottom block texts
 * and calculates the text flow box size dynamically along with the required color.
 *
 * @param text The input text for the text-flow layout.
 * @param obstacleSize The size of the obstacle.
 * @param obstacleAlignment The alignment of the obstacle.
 * @param constraints The constraints for the layout.
 * @param style The text style for the layout.
 * @param color Specifies the color of the text.
 * @param fontSize Specifies the fontSize of the text.
 * @param fontStyle Specifies the fontStyle of the text.
 * @param fontWeight Specifies the fontWeight of the text.
 * @param fontFamily Specifies the fontFamily of the text.
 * @param letterSpacing Specifies the letterSpacing of the text.
 * @param textDecoration Specifies the textDecoration of the text.
 * @param textAlign Specifies the textAlign of the text.
 * @param lineHeight Specifies the lineHeight of the text.
 * @param overflow How visual overflow should be handled.
 * @param softWrap Whether the text should break at soft line breaks.
 * @param maxLines An optional maximum number of lines for the text to span, wrapping if necessary.
 * If the text exceeds the given number of lines, it will be truncated according to
 * [overflow] and [softWrap]. It is the caller's responsibility to ensure that [maxLines] is greater than 0.
 * @param onTextLayout a callback that gets executed when the text layout is computed.
 * @param isRequired Indicates whether the field is required. If true, an asterisk is appended to the text and,
 * when [id] is not empty, a test tag is applied for UI testing purposes.
 * @param isValid Indicates whether the field is valid or not. If false, the asterisk is displayed in bright red.
 * @param id The unique identifier used for applying the test tag when the field is required.
 */
@Composable
fun TextFlowBox(
    text: AnnotatedString,
    obstacleSize: IntSize,
    obstacleAlignment: TextFlowLayoutObstacleAlignment,
    constraints: Constraints,
    style: TextStyle,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign = TextAlign.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    onTextLayout: (TextLayoutResult?, TextLayoutResult?) -> Unit = { _, _ -> },
    isRequired: Boolean = false,
    isValid: Boolean = true,
    id: String = ""
) {
    var truncatedText = text
    // A 500-character text becomes its first 300 characters plus "...", which is 303 characters,
    // before the asterisk is added.
    if (text.text.length > 300) {
        //Limit the text to 300 characters before measuring
        truncatedText = AnnotatedString(text.text.take(300) + "...")
    }

    // Each explicit argument overrides the same field of style when it is specified. Unspecified
    // or null arguments keep the value from style.
    val mergedStyle = style.merge(
        TextStyle(
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            fontStyle = fontStyle,
            fontFamily = fontFamily,
            letterSpacing = letterSpacing,
            textDecoration = textDecoration,
            textAlign = textAlign,
            lineHeight = lineHeight,
        )
    )

    val textMeasurer = rememberTextMeasurer()

    // Add red asterisk if required and append it to the input text.
    val textWithAsterisk = if (isRequired) {
        buildAnnotatedString {
            append(truncatedText.text)
            // The size comes from LocalTextStyle, not from mergedStyle or fontSize. For example,
            // 14.sp becomes 21.sp; the 21.sp fallback equals that same 1.5 × 14.sp.
            val currentStyle = LocalTextStyle.current
            val asteriskFontSize = if (currentStyle.fontSize.isSpecified) {
                currentStyle.fontSize * 1.5f
            } else {
                21.sp
            }
            // When valid, the asterisk uses color, which may be Unspecified and then falls back to
            // the merged text color. The negative baseline shift lowers it.
            withStyle(
                SpanStyle(
                    color = if (isValid) color else Color.Red,
                    fontSize = asteriskFontSize,
                    fontWeight = FontWeight.Bold,
                    baselineShift = BaselineShift(-0.25f)
                )
            ) {
                // The leading space keeps the asterisk apart from the last word.
                append(" *")
            }
        }
    } else {
        truncatedText
    }

    // The asterisk is appended before measuring, so it takes part in the flow around the obstacle
    // and can wrap to the bottom block.
    val result = measureTextFlow(
        textMeasurer = textMeasurer,
        inputText = textWithAsterisk,
        obstacleSize = obstacleSize,
        maxWidth = constraints.maxWidth,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        style = mergedStyle
    )

    val density = LocalDensity.current
    // The box is sized from the measured blocks and the obstacle, so it reserves room for both
    // texts even though they are positioned by offsets.
    val boxSize = calculateBoxSize(
        density = density,
        textFlowLayoutResult = result,
        obstacleSize = obstacleSize,
        constraints = constraints
    )

    // Use a box to define the overall size and position of the texts
    Box(
        modifier = if (isRequired && id.isNotEmpty()) {
            // The tag carries isValid, for example "comp-required-false-email", so tests can tell
            // valid and invalid required fields apart.
            Modifier
                .size(boxSize)
                .testTag("comp-required-$isValid-$id")
        } else {
            Modifier.size(boxSize)
        },
        contentAlignment = Alignment.TopStart
    ) {
        result.topTextResult?.let { topTextResult ->

            // Calculate the top text offset based on the obstacle's alignment
            val topTextOffset = with(LocalDensity.current) {
                // This shifts the top block sideways so it sits next to the obstacle. Its width is
                // maxWidth minus the obstacle width.
                calculateTopBlockOffset(obstacleSize, obstacleAlignment).toDp()
            }

            // maxLines is pinned to the measured line count so this Text cannot reflow past what
            // measureTextFlow placed beside the obstacle. When a bottom block follows, overflow is
            // forced to Clip so any ellipsis can only appear at the end of the whole text.
            Text(
                text = topTextResult.layoutInput.text,
                modifier = Modifier
                    .offset(x = topTextOffset)
                    .width(
                        with(LocalDensity.current) {
                            (constraints.maxWidth - obstacleSize.width).toDp()
                        }
                    ),
                style = mergedStyle,
                //If bottom block is present in the text then overflow should be clip else its should be what needed by user.
                overflow = if (result.bottomTextResult != null) TextOverflow.Clip else overflow,
                softWrap = softWrap,
                maxLines = topTextResult.lineCount,
                onTextLayout = { topTextLayoutResult ->
                    //Handle the onTextLayout in bottomTextResult
                    if (result.bottomTextResult == null) {
                        // The callback fires here only when there is no bottom block. Otherwise
                        // the bottom Text reports both results, so each layout pass calls
                        // onTextLayout once.
                        onTextLayout(topTextLayoutResult, null)
                    }
                },
            )
        }

        result.bottomTextResult?.let { bottomTextResult ->

            // Calculate the bottom text offset based on top text size
            val bottomTextOffset = with(LocalDensity.current) { result.topTextHeight.toDp() }

            Text(
                text = bottomTextResult.layoutInput.text,
                modifier = Modifier
                    .offset(y = bottomTextOffset),
                style = mergedStyle,
                overflow = overflow,
                softWrap = softWrap,
                maxLines = bottomTextResult.lineCount,
                onTextLayout = { bottomTextLayoutResult ->
                    val topLayoutResult = result.topTextResult
                    if (topLayoutResult != null) {
                        // This passes the top result measured by measureTextFlow, not the layout
                        // produced by the top Text composable.
                        onTextLayout(topLayoutResult, bottomTextLayoutResult)
                    } else {
                        onTextLayout(null, bottomTextLayoutResult)
                    }
                },
            )
        }
    }
}
