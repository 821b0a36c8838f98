package telriren.image

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Compact preview of an image field in a table cell: an image icon and the number of files. A
 * click opens the image dialog, where files are viewed, uploaded and deleted.
 */
@Composable
fun ImageCountPreview(
    count: Int,
    modifier: Modifier = Modifier,
    onOpenModal: () -> Unit
) {
    // Padding comes after clickable, so the padded area also takes clicks.
    Row(
        modifier = modifier
            .clickable(onClick = onOpenModal)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Primary when there are files, outline when there are none.
        val color = if (count > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
        // The icon's description is always "images"; the count is read from the text.
        Icon(Icons.Outlined.Image, contentDescription = "images", tint = color, modifier = Modifier.size(18.dp))
        Text(text = "$count", color = color, style = MaterialTheme.typography.labelLarge)
    }
}
