package telriren.editors.components

import cinematic.Live
import kotlinx.serialization.json.JsonElement
import telriren.Decorator
import telriren.editors.table.Origin
import telriren.events.Target
import telriren.fields.FieldType
import telriren.schemas.Schema
import telriren.tools.validation.ComponentValidity
import telriren.tools.visibility.Visibility
import telriren.tooltip.ToolTip

/**
 * The editor of one field, or of one table cell. All changes go through it; it publishes its
 * [state] (value, visibility, validity) as a [Live].
 */
interface ComponentEditor : Schema {
    override val id: String
    val identifier: String

    /** The model behind the editor: a document field, or a table cell. */
    val component: Schema
    val type: FieldType
    val title: String
    val tip: ToolTip?
    val required: Boolean
    val disabled: Boolean
    val decorators: Live<List<Decorator>>
    /**
     * Its data is the same value json() writes, before conversion to JSON.
     */
    val state: Live<ComponentState>
    val focused: Live<Boolean>

    fun focus()
    fun blur()

    /** The current value as it is written in the document's JSON (null when empty). */
    fun json(): JsonElement?
}

/** What every editor state holds. */
interface ComponentState {
    /**
     * The typed value is in FieldState.data.
     */
    val data: Any?
    val visibility: Visibility
    val validity: ComponentValidity
}

/** The state of a field editor whose value is [data]. */
data class FieldState<out T>(
    override val data: T,
    override val visibility: Visibility,
    override val validity: ComponentValidity,
) : ComponentState

/**
 * Called by an editor after each change of its value: the document editor (or, for a cell, the
 * row that holds it) writes the value back and reports the change.
 */
fun interface ChangeHook {
    /**
     * Runs after the editor's state already holds the new value.
     */
    fun changed(editor: ComponentEditor, target: Target, origin: Origin)

    companion object {
        // Ignores every change. Editors made with it report to no one.
        val none: ChangeHook = ChangeHook { _, _, _ -> }
    }
}
