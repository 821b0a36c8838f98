package telriren.events

/** What a change is about; [value] is the string written in events. */
enum class Target(val value: String) {
    /**
     * Events carry these strings, not the names, so the strings must stay as they are.
     */
    FieldUpdate("field.update"),
    PageFocus("page.focus"),
    PageBlur("page.blur"),
    PageCreate("page.create"),
    PageDelete("page.delete"),
    FieldValueRowUpdate("field.value.rowUpdate"),
    FieldValueRowDelete("field.value.rowDelete"),
    FieldValueRowCreate("field.value.rowCreate"),
    FieldValueRowMove("field.value.rowMove"),
}
