package telriren.collections

import telriren.Page

/** The pages of a document and the selected one. */
data class PageCollectionState(
    val pages: List<Page>,
    val page: Page?,
)
