/*
 * Shows the selected page as a tappable header with its number and name, and opens a dialog
 * listing every page to switch to, duplicate or delete. Tapping the header flips the remembered
 * expanded flag; while it is true the dialog is in composition and each row can close it through
 * setExpanded. A duplicate request from a row stores that page in copyDialogPage, which raises
 * CopyModeDialog, and the chosen option reaches onDuplicate with a copyValues flag.
 * PageCollectionState supplies both the page list and the current page, and the caller's onChange,
 * onDuplicate and onDelete callbacks act on them.
 */
package telriren.page

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.Crossfade
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.Page
import telriren.collections.PageCollectionState
import telriren.internal.components.JoyClosableDialog
import kotlin.math.sign

/**
 * Shared fallback for blank page names, used by both the header text and the list rows so the two
 * agree.
 */
private const val PageDefaultName = "Unnamed Page"

/**
 * The opt-in is needed because ExposedDropdownMenuDefaults, used for the trailing arrow, is marked
 * experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JoyPageSelector(
    state: PageCollectionState,
    isPageDuplicateEnabled: Boolean,
    onDuplicate: (page: Page, copyValues: Boolean) -> Unit,
    onChange: (page: Page) -> Unit,
    modifier: Modifier = Modifier,
    allowDeletingPages: Boolean = false,
    onDelete: ((page: Page) -> Unit)? = {},
) {
    // Both values are read once per composition and passed to both the header and the list rows.
    val pages = state.pages
    val page = state.page
    val shape = MaterialTheme.shapes.extraLarge
    // Owned here: set by header taps, cleared by dialog dismissal or by a row click through
    // setExpanded.
    var expanded by remember { mutableStateOf(false) }

    Row(
        modifier
            .testTag("JoyPageSelectorDialog")
            .clip(shape)
            .clickable {
                // Toggles rather than sets, so the same tap target opens and closes the list.
                expanded = !expanded
            }
            .border(1.dp, LocalContentColor.current.copy(alpha = 0.2f), shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        // indexOf returns -1 when the page is null or not in the list, so the label then reads
        // "Page 0". The value is recomputed when page or the list changes, so a deleted page before
        // the selected one renumbers it.
        val currentPage = remember(page, pages) { pages.indexOf(page) + 1 }
        // weight(1f) gives the text column all width left over, keeping the arrow at the far end.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Crossfade only fades the number label; going from page 2 to 3 fades "Page 2" out
            // while "Page 3" fades in.
            Crossfade(targetState = currentPage) {
                Text("Page $it", style=MaterialTheme.typography.labelSmall)
            }
            // The slide offset is half the content height times the sign of the change: moving
            // from 2 to 5 gives sign 1, so the new name enters from below and the old leaves
            // upward; 5 to 2 reverses both; an unchanged number gives sign 0 and only fades. clip
            // = false lets the sliding text draw outside the resizing bounds.
            AnimatedContent(
                targetState = currentPage,
                transitionSpec = {
                    // Slide in the direction the page number moved
                    val enter = fadeIn() + slideInVertically { height -> height * (targetState - initialState).sign / 2 }
                    val exit = fadeOut() + slideOutVertically { height -> -1 * height * (targetState - initialState).sign / 2 }
                    enter togetherWith exit using SizeTransform(clip = false)
                }
            ) { target ->
                Text(
                    text = pages.getOrNull(target - 1)?.name?.let {
                        // Each number shows the name of its own page, so outgoing text keeps the
                        // old one; an empty name falls back to the default label, and a number
                        // with no page shows "No Page Selected".
                        if (it.isEmpty()) {
                            PageDefaultName
                        } else it
                    } ?: "No Page Selected"
                )
            }
        }
        // The arrow icon mirrors the expanded flag.
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
    }

    if (expanded) {
        // The dialog takes 90% of the width and at least 400dp of height.
        JoyClosableDialog(
            onDismissRequest = { expanded = false },
            title = "Pages",
            modifier = Modifier
                .fillMaxWidth(.9f)
                .heightIn(min = 400.dp)
        ) {
            // Lives inside the dialog content, so closing the list discards any pending copy
            // choice; non-null means the copy dialog is showing for that page.
            var copyDialogPage by remember { mutableStateOf<Page?>(null) }
            // The hint is the first lazy item, so page rows follow it, while itemsIndexed still
            // counts pages from 0.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item {
                    DragInfo()
                }
                // Keying by page.id keeps each row tied to its page when pages are removed or
                // reordered; LazyColumn requires these keys to be unique.
                itemsIndexed(
                    items = pages,
                    key = { _, page ->
                        page.id
                    },
                    itemContent = { index, p ->
                        JoyPageSelectorItem(
                            index = index,
                            p = p,
                            pages = pages,
                            isPageDuplicateEnabled = isPageDuplicateEnabled,
                            allowDeletingPages = allowDeletingPages,
                            state = state,
                            onChange = onChange,
                            onDuplicate = onDuplicate,
                            onDelete = onDelete,
                            setExpanded = { s -> expanded = s },
                            onCopyRequest = { copyPage -> copyDialogPage = copyPage }
                        )
                    }
                )
            }
            // Each option clears copyDialogPage before calling onDuplicate so the dialog closes
            // regardless of what the callback does; dismissing clears it without copying, and the
            // page list stays open either way.
            copyDialogPage?.let { targetPage ->
                CopyModeDialog(
                    onWithValues = {
                        copyDialogPage = null
                        onDuplicate(targetPage, true)
                    },
                    onWithoutValues = {
                        copyDialogPage = null
                        onDuplicate(targetPage, false)
                    },
                    onDismiss = { copyDialogPage = null }
                )
            }
        }
    }
}

/**
 * The confirm slot holds the with-values choice and the dismiss slot the without-values choice;
 * tapping outside or back only calls onDismiss.
 */
@Composable
private fun CopyModeDialog(
    onWithValues: () -> Unit,
    onWithoutValues: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onWithValues) {
                Text("Copy with values")
            }
        },
        dismissButton = {
            TextButton(onClick = onWithoutValues) {
                Text("Copy without values")
            }
        },
        title = {
            Text("Copy page")
        },
        text = {
            Text("Do you want to keep field values in the copied page?")
        }
    )
}

/**
 * Hint row at the top of the page list.
 */
@Composable
internal fun DragInfo() {
    // Fixed text that does not depend on the page list.
    Text(
        text = "Tap a page to open it",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * One row of the page list: a click selects the page and closes the list, duplicate asks how to
 * copy, and delete (only while more than one page is left) removes the page once confirmed.
 */
@Composable
internal fun JoyPageSelectorItem(
    index: Int,
    p: Page,
    pages: List<Page>,
    isPageDuplicateEnabled: Boolean,
    allowDeletingPages: Boolean,
    state: PageCollectionState,
    onChange: (page: Page) -> Unit,
    onDuplicate: (page: Page, copyValues: Boolean) -> Unit,
    onDelete: ((page: Page) -> Unit)?,
    setExpanded: (Boolean) -> Unit,
    onCopyRequest: (page: Page) -> Unit
) {
    // Clicking reports the page before closing the list. Selection uses equality with state.page;
    // the delete button appears only when deletion is allowed and onDelete is non-null, and is
    // enabled only while more than one page exists, so with one page it is shown but disabled.
    PageItem(
        onClick = {
            onChange(p)
            setExpanded(false)
        },
        onDuplicate = { onCopyRequest(p) },
        isPageDuplicateEnabled = isPageDuplicateEnabled,
        position = index + 1,
        name = p.name.ifEmpty { PageDefaultName },
        isSelected = p == state.page,
        isDeleteEnabled = pages.size > 1,
        showDeleteButton = allowDeletingPages && onDelete != null,
        onDelete = { onDelete?.invoke(p) },
        modifier = Modifier.testTag("page-item-${p.id}")
    )
}
