package telriren.editors.utils

/** Where the submission of a row form is: not sent, being sent, or done (or refused, with why). */
sealed class Submission {
    data object Pending : Submission()
    data object Submitting : Submission()
    data object Submitted : Submission()
    /**
     * One message for each empty required cell.
     */
    data class Failed(val messages: List<String>) : Submission()
}
