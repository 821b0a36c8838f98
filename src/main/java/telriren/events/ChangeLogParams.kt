/*
 * Declares, without defaults, the ids and labels a change-log entry exposes; view and viewId alone
 * may be null.
 */
package telriren.events

/** The ids every change-log entry carries. */
interface ChangeLogParams {
    val id: String
    val identifier: String
    val fieldId: String
    val fieldIdentifier: String
    val pageId: String
    val fileId: String
    val fieldPositionId: String
    val target: String
    val view: String?
    val viewId: String?
    val type: String
}
