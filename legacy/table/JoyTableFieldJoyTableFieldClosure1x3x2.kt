/*
 * Supplies the expanded table view's content: a Surface filling 95 percent of the available size,
 * with inner content built from the same captured values.
 */
package telriren.table

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import telriren.Mode
import telriren.editors.TableFieldEditor

/**
 * Keeps the captured values as fields so an instance can stand in wherever a composable lambda is
 * expected.
 */
internal class JoyTableFieldJoyTableFieldClosure1x3x2(
    private val displayType: String?,
    private val editor: TableFieldEditor,
    private val mode: Mode,
    private val uploadHandler: (suspend () -> List<String>)?,
    private val view: MutableState<UIView>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        //Display Large view
        Surface(
            Modifier
                .fillMaxSize(0.95f),
            /// Table content
            content = JoyTableFieldJoyTableFieldClosure1x3x2x1(displayType, editor, mode, uploadHandler, view)
        )
    }

}
