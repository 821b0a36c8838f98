package telriren.utils

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import java.io.ByteArrayOutputStream

fun ImageBitmap.toByteArray(): ByteArray {
    val bos = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument 100 is ignored; output preserves the exact pixels.
    asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, bos)
    return bos.toByteArray()
}
