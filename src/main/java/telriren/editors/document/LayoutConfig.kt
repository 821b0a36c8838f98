package telriren.editors.document

/** How a document is laid out; fields are shown one under another, [columns] wide. */
data class LayoutConfig(
    val columns: Int = 1,
) {
    /**
     * The same as the default LayoutConfig().
     */
    companion object {
        /** One column, for narrow windows. */
        fun convenientMobile(): LayoutConfig = LayoutConfig(columns = 1)
    }
}
