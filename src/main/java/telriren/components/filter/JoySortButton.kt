package telriren.components.filter

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.editors.table.SortingOption

/**
 * Each click moves the order on: None, Ascending, Descending, then None again.
 */
@Composable
fun JoySortButton(
    sortOrder: SortingOption,
    onSortChange: (SortingOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The when has no else, so adding an entry to SortingOption stops this compiling until its
    // next step is chosen here.
    IconButton(
        onClick = {
            onSortChange(
                when (sortOrder) {
                    SortingOption.None -> SortingOption.Ascending
                    SortingOption.Ascending -> SortingOption.Descending
                    SortingOption.Descending -> SortingOption.None
                }
            )
        },
        modifier = modifier
    ) {
        // The arrows show the order now in force, not the one the next click sets.
        SortArrows(sortOrder)
    }
}
