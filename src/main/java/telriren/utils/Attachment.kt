package telriren.utils

import telriren.IdentityGenerator

/** A file of an image field: its [url] (http(s) or data URL) and, if known, its file name. */
data class Attachment(
    val id: String,
    val url: String,
    val fileName: String? = null,
)

/** An attachment with a new id for this url. */
fun String.toAttachment(): Attachment = Attachment(
    id = IdentityGenerator.default.generate(),
    url = this,
    fileName = if (startsWith("data:")) null else substringBefore('?').substringAfterLast('/').ifEmpty { null },
)
