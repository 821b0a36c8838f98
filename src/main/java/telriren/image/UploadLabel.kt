/*
 * Shows a bordered placeholder for an empty image field. It switches between a spinner and an
 * icon-with-word prompt. The click goes straight to onClick and is switched off when supportFiles
 * is false or isLoading is true.
 */
package telriren.image

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Empty-state area of an image field: an upload icon and word, or a spinner while an upload runs.
 * It takes no clicks when files are not supported (readonly) or while loading.
 */
@Composable
fun UploadLabel(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    supportFiles: Boolean = true,
    isLoading: Boolean = false
) {
    // clip comes before clickable so the press ripple stays inside the medium shape, and the
    // border uses the same shape so the outline and ripple match.
    Column(
        modifier = modifier
            .clip(MaterialTheme.shapes.medium)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.medium)
            .clickable(enabled = supportFiles && !isLoading, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (isLoading) {
            CircularProgressIndicator(Modifier.size(32.dp))
        } else {
            // One colour serves both icon and word: primary when uploads are possible, otherwise
            // the muted outline colour, so a read-only field looks inert.
            val color = if (supportFiles) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
            // contentDescription is null because the Text beside it already names the action.
            Icon(Icons.Outlined.CloudUpload, contentDescription = null, tint = color)
            Text(
                text = if (supportFiles) "Upload" else "No images",
                color = color,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
