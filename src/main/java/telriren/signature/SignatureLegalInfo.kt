/*
 * Shows a fixed legal notice saying that the parties accept electronic signatures as equal to
 * handwritten ones. The notice fills the available width with 12dp top padding and uses small,
 * light, justified text.
 */
package telriren.signature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SignatureLegalInfo() {
    Text(
        buildString {
            append("The parties agree that this agreement may be electronically signed. ")
            append("The parties agree that the electronic signatures appearing on this")
            append(" agreement are the same as handwritten signatures for the purposes of")
            append(" validity, enforceability, and admissibility.")
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        style = LocalTextStyle.current.copy(
            textAlign = TextAlign.Justify,
            fontSize = 12.sp,
            fontWeight = FontWeight(300)
        )
    )
}
