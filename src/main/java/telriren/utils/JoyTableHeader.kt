/*
 * Renders a table header as a TextFlow title whose trailing slot holds either a small spinner,
 * when size is null, or a clickable "View > +N" label that calls onExpand, followed by an optional
 * tooltip. The title, required and valid flags, id and modifier pass straight to TextFlow, and id
 * is also handed to JoyTip.
 */
package telriren.utils

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import telriren.tooling.JoyTip
import telriren.tooltip.ToolTip
import telriren.utils.textFlow.TextFlow

@Composable
fun JoyTableHeader(
    title: String,
    isRequired: Boolean,
    isValid: Boolean,
    tip: ToolTip? = null,
    id: String,
    size: Int?,
    onExpand: () -> Unit,
    modifier: Modifier
) {
    TextFlow(
        text = title, modifier = modifier,
        isRequired = isRequired,
        isValid = isValid,
        id = id,
        trailingContent = {
        // A null size means the row count is still loading
        if (size == null) {
            // This spinner replaces the label, so onExpand cannot be triggered until size is
            // non-null.
            CircularProgressIndicator(modifier = Modifier.size(18.dp))
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                val currentStyle = LocalTextStyle.current
                // For size 12 the label reads "View > +12", and the whole text is the click
                // target.
                Text(
                    modifier = Modifier.clickable {
                        onExpand()
                    },
                    text = "View > +$size",
                    style = currentStyle.merge(
                        TextStyle(
                            lineHeight = LocalTextStyle.current.lineHeight
                        )
                    )
                )
                // The tip sits after the label in the same 4dp-spaced row and is left out when tip
                // is null.
                tip?.let {
                    JoyTip(it, id)
                }
            }
        }
    })
}
