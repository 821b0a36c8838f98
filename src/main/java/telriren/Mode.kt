package telriren

/** How a form is shown: editable, or read only. */
enum class Mode {
    fill,
    /**
     * Form and emit only test for readonly, so any other value behaves as fill.
     */
    readonly,
}
