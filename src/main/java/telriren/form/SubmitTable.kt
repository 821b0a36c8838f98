package telriren.form

import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission

/**
 * Checks the row open in the table's row form: reports Submitting, then the table's result
 * (Submitted, or Failed with the empty required cells).
 */
suspend fun submitTable(table: TableEditor, setSubmission: (Submission) -> Unit) {
    // Submitting is set first; the result of submit() replaces it once it returns.
    setSubmission(Submission.Submitting)
    setSubmission(table.submit())
}
