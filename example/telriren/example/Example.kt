package telriren.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.JOptionPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import telriren.Form
import telriren.rememberDocumentEditor

/**
 * The host's part, and no more: a window showing [Form] for the sample document, with every event
 * printed to standard output. Run from the project's root, where `example/sample.json` is.
 */
fun main() {
    // The path is resolved against the working directory, so run from anywhere else, readText
    // throws before any window opens.
    val json = File("example/sample.json").readText()
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "telriren example",
            state = rememberWindowState(width = 720.dp, height = 900.dp),
        ) {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Each reading problem and each document change is printed. The host keeps no
                    // copy of the edited document.
                    val editor = rememberDocumentEditor(
                        json,
                        onError = { println("error: ${it.message}") },
                        onChange = { _, change -> println("change: $change") },
                    )
                    Form(
                        editor,
                        modifier = Modifier.padding(16.dp),
                        isPageDuplicateEnabled = true,
                        allowDeletingPages = true,
                        onUpload = { event ->
                            // The user picks the files; their file URLs become the attachments. The modal
                            // dialog opens from its own Swing event, so the composition's dispatcher isn't blocked.
                            withContext(Dispatchers.Swing) {
                                val dialog = FileDialog(null as Frame?, "Pick an image", FileDialog.LOAD)
                                // A null multi counts as multiple. Only an explicit false limits
                                // the dialog to one file.
                                dialog.isMultipleMode = event.multi != false
                                // The dialog is modal, so this line waits on the Swing thread
                                // until the user closes it.
                                dialog.isVisible = true
                                // A cancelled dialog gives no files, so the upload gets an empty
                                // list. Each file becomes a file: URI string.
                                dialog.files.map { it.toURI().toString() }
                            }
                        },
                        onDelete = { println("delete: $it") },
                        onCapture = {
                            // A stand-in for a barcode scanner: the code is typed in.
                            withContext(Dispatchers.Swing) {
                                // Cancelling gives null, which is returned as the captured code.
                                JOptionPane.showInputDialog(null, "Scanner stand-in: type the code")
                            }
                        },
                        onFieldChange = { println("change: $it") },
                        onFocus = { println("focus: $it") },
                        onBlur = { println("blur: $it") },
                    )
                }
            }
        }
    }
}
