package telriren.editors.chart

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import telriren.IdentityGenerator
import telriren.editors.components.AbstractComponentEditor
import telriren.editors.components.ChangeHook
import telriren.editors.table.Origin
import telriren.fields.Field
import telriren.schemas.Schema

/** A point of a chart line. */
data class ChartPoint(
    val id: String,
    val x: Double,
    val y: Double,
    val label: String = "",
)

/** A line of a chart: its points in the order they are drawn. */
data class ChartLine(
    val id: String,
    val title: String,
    val points: List<ChartPoint>,
)

/** A chart field; the value is its lines. The editor adds, changes and removes points. */
class ChartEditor(
    component: Schema,
    field: Field,
    value: List<ChartLine>,
    hook: ChangeHook = ChangeHook.none,
    private val identity: IdentityGenerator = IdentityGenerator.default,
) : AbstractComponentEditor<List<ChartLine>>(component, field, value, hook) {

    /** The lines (same as `state.value.data`). */
    val lines: List<ChartLine> get() = value

    /**
     * No lines at all, or only lines without points, count as empty.
     */
    override fun isEmpty(value: List<ChartLine>): Boolean = value.all { it.points.isEmpty() }

    /**
     * Only the line with lineId is changed. An unknown id still calls update, with an equal list.
     */
    private fun changeLine(lineId: String, origin: Origin, change: (List<ChartPoint>) -> List<ChartPoint>) {
        update(value.map { if (it.id == lineId) it.copy(points = change(it.points)) else it }, origin)
    }

    /** Adds a point at the end of the line and returns it (null when there is no such line). */
    fun addPoint(lineId: String, x: Double = 0.0, y: Double = 0.0, label: String = "", origin: Origin = Origin.User): ChartPoint? {
        // The check comes before generating an id, so an unknown line uses no id and calls no
        // update.
        if (value.none { it.id == lineId }) return null
        val point = ChartPoint(identity.generate(), x, y, label)
        changeLine(lineId, origin) { it + point }
        return point
    }

    /** Replaces the point with the same id. */
    fun updatePoint(lineId: String, point: ChartPoint, origin: Origin = Origin.User) {
        // If the point or line id is unknown, the points stay the same; a point is never added
        // here.
        changeLine(lineId, origin) { points -> points.map { if (it.id == point.id) point else it } }
    }

    fun removePoint(lineId: String, pointId: String, origin: Origin = Origin.User) {
        // Every point with pointId is removed. An unknown id leaves the list unchanged.
        changeLine(lineId, origin) { points -> points.filter { it.id != pointId } }
    }

    /** Adds an empty line and returns it. */
    fun addLine(title: String = "", origin: Origin = Origin.User): ChartLine {
        val line = ChartLine(identity.generate(), title, emptyList())
        // The new line goes last, after the existing ones.
        update(value + line, origin)
        return line
    }

    fun removeLine(lineId: String, origin: Origin = Origin.User) {
        update(value.filter { it.id != lineId }, origin)
    }

    /**
     * Each line is written as {"id","title","points":[{"id","x","y","label"}]} in drawing order. x
     * and y are written as JSON numbers.
     */
    override fun json(): JsonElement? = JsonArray(value.map { line ->
        buildJsonObject {
            put("id", line.id)
            put("title", line.title)
            put("points", JsonArray(line.points.map { p ->
                buildJsonObject {
                    put("id", p.id)
                    put("x", p.x)
                    put("y", p.y)
                    put("label", p.label)
                }
            }))
        }
    })
}
