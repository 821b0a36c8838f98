package telriren.image

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URI
import java.util.Base64
import androidx.compose.foundation.Image as ComposeImage
import org.jetbrains.skia.Image as SkiaImage

/**
 * Shows the image behind url: a data url (`data:image/png;base64,...`), a `file:` url or a plain
 * file path. Nothing is fetched from the network; such urls, files larger than maxSizeMB and
 * anything that does not decode show a broken-image placeholder.
 */
@Composable
fun Image(
    url: String,
    urlName: String,
    modifier: Modifier = Modifier,
    maxSizeMB: Int? = null
) {
    // Null while decoding; afterwards the decoded bitmap, or a failure.
    val result by produceState<Result<ImageBitmap>?>(null, url, maxSizeMB) {
        // Decoded on the IO dispatcher; a change of url or maxSizeMB restarts it. runCatching
        // turns any failure into a result, which shows the broken icon.
        value = withContext(Dispatchers.IO) { runCatching { decodeImage(url, maxSizeMB) } }
    }
    val bitmap = result?.getOrNull()
    if (bitmap != null) {
        ComposeImage(
            bitmap = bitmap,
            contentDescription = urlName,
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
    } else {
        // A minimum size keeps the placeholder visible where the layout would give it none.
        Box(modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp), contentAlignment = Alignment.Center) {
            // The plain image icon shows while decoding and the broken one after a failure.
            Icon(
                if (result == null) Icons.Outlined.Image else Icons.Outlined.BrokenImage,
                contentDescription = urlName,
                tint = MaterialTheme.colorScheme.outline
            )
        }
    }
}

/** Decodes the image behind url with Skia; throws when it cannot be read, is too large or is not an image. */
internal fun decodeImage(url: String, maxSizeMB: Int? = null): ImageBitmap {
    val bytes = imageBytes(url)
    // Counted in Long so large limits do not overflow Int: 5 MB allows 5,242,880 bytes. The check
    // runs after the whole image is read.
    require(maxSizeMB == null || bytes.size <= maxSizeMB * 1024L * 1024L) { "image larger than $maxSizeMB MB" }
    return SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
}

private fun imageBytes(url: String): ByteArray = when {
    url.startsWith("data:") -> {
        // Only base64 data urls are read; other data urls fail here.
        require(url.contains("base64,")) { "not a base64 data url" }
        // The MIME decoder skips line breaks and other characters outside the alphabet.
        Base64.getMimeDecoder().decode(url.substringAfter("base64,"))
    }
    // File(URI) accepts only absolute file urls and throws on anything else.
    url.startsWith("file:") -> File(URI(url)).readBytes()
    // Any other scheme fails here rather than being read as a file path.
    url.contains("://") -> error("network urls are not loaded")
    else -> File(url).readBytes()
}
