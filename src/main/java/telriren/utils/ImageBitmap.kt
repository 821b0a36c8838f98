/*
 * Encodes a Compose ImageBitmap as PNG bytes by way of Skia.
 */
package telriren.utils

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

fun ImageBitmap.toByteArray(): ByteArray {
    // The !! throws if Skia returns no encoded data.
    return Image.makeFromBitmap(asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG, 100)!!.bytes
}
