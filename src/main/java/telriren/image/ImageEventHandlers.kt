package telriren.image

import telriren.ComponentEvent
import telriren.Signal
import telriren.editors.image.ImageEditor
import telriren.utils.Attachment

/** The document ids an image field puts into the events it raises. */
internal class DocumentContext(
    val id: String,
    val identifier: String,
    val fileId: String,
    val fieldPositionId: String
)

/** The host's callbacks of an image field. */
internal class ImageEventHandlers(
    val onUpload: (suspend (ComponentEvent<ImageEditor>) -> List<String?>?)?,
    val onDelete: ((ComponentEvent<ImageEditor>) -> Unit)?,
    val onSignal: (Signal<List<Attachment>?>) -> Unit
)
