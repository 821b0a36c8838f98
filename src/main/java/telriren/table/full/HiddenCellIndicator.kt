/*
 * Shows a warning icon button centered in all the space its parent gives it; tapping the button
 * shows or hides a plain tooltip that says the cell is hidden. The button's click handler launches
 * a coroutine on a remembered scope, because showing and dismissing the tooltip are suspending
 * calls on the shared tooltip state.
 */
package telriren.table.full

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import telriren.tooling.JoyIconButton
import kotlinx.coroutines.launch

private const val HIDDEN_CELL_MESSAGE = "This cell is hidden"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HiddenCellIndicator(
    testTag: String,
    modifier: Modifier = Modifier
) {
    val state = rememberTooltipState()
    val scope = rememberCoroutineScope()
    
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // TooltipBox and the click handler use the same remembered state object, so the tooltip
        // the button toggles is this one.
        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = { PlainTooltip { Text(HIDDEN_CELL_MESSAGE) } },
            state = state
        ) {
            JoyIconButton(
                onClick = {
                    // Toggle the tooltip when the indicator is tapped
                    scope.launch {
                        // Visibility is read when the coroutine runs, so a second tap while the
                        // tooltip is open closes it.
                        if (state.isVisible) {
                            state.dismiss()
                        } else {
                            state.show()
                        }
                    }
                },
                modifier = Modifier.testTag(testTag)
            ) {
                Text("⚠️")
            }
        }
    }
}
