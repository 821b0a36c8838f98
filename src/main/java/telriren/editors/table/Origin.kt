package telriren.editors.table

/** Who made a change: the user, the host program, a bulk edit, or row navigation. */
enum class Origin {
    /**
     * Only this origin is refused when the table is disabled.
     */
    User,
    Sdk,
    Bulk,
    Navigation,
}
