/*
 * Shows a fixed signature icon for a table cell and never draws the stored data; the icon is gray
 * when the value has no payload and uses the current content color otherwise.
 */
package telriren.signature

import androidx.compose.foundation.Image
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import org.jetbrains.compose.resources.painterResource
import telriren.compose.generated.resources.Res
import telriren.compose.generated.resources.signature

@Composable
fun SignatureTableCellPreview(
    modifier: Modifier = Modifier,
    value: String?,
) {
    // Keeps the text after the last "base64," marker, or the whole value if there is no marker, so
    // a value that ends right after the marker counts as blank.
    val base64 = value?.split("base64,")?.last()
    Image(
        painter = painterResource(Res.drawable.signature),
        contentDescription = "signature",
        modifier = modifier,
        colorFilter =
            ColorFilter.tint(
                if (base64.isNullOrBlank()) {
                    Color.Gray
                } else {
                    LocalContentColor.current
                },
            ),
    )
}
