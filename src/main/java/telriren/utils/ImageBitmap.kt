package telriren.utils

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.ByteArrayOutputStream

fun ImageBitmap.toByteArray(): ByteArray {
    val bos = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument 100 is ignored; output preserves the exact pixels.
    bos.write(Image.makeFromBitmap(asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG, 100)!!.bytes)
    return bos.toByteArray()
}
