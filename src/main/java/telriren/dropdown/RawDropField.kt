/*
 * Renders a non-editable dropdown field that shows the selected option's text and opens a menu
 * listing every option. The caller owns the selection. The composable tracks only whether the menu
 * is open, and reports each click through onClick and then onAdd or onRemove. selectedOption must
 * therefore be updated by the caller for the label and the highlight to change. When readonly is
 * true, the anchor is disabled and open requests are forced to false. The label animates when the
 * selected index changes.
 */
package telriren.dropdown

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import telriren.utils.Option
import telriren.utils.OptionList
import kotlin.math.sign

/**
 * testId becomes the anchor's test tag as "select-<testId>", and maxLines caps the label before it
 * is ellipsized.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RawDropField(
    options: List<Option>,
    selectedOption: Option?,
    readonly: Boolean,
    testId: String,
    maxLines: Int = 3,
    borderStroke: BorderStroke?,
    modifier: Modifier = Modifier,
    onOpen: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    onClick: ((Option) -> Unit)? = null,
    onAdd: ((Option) -> Unit)? = null,
    onRemove: ((Option) -> Unit)? = null
) {
    // indexOf yields -1 when selectedOption is null or not in options, and -1 later means no label
    // and a plain fade.
    val selectedIdx = remember(options, selectedOption) {
        options.indexOf(selectedOption)
    }
    // Local open/closed state, not hoisted, so it resets if this composable leaves and re-enters
    // composition.
    var expanded by remember { mutableStateOf(false) }
    // onExpandedChange calls onOpen only on a closed-to-open transition and onClose only on an
    // open-to-closed one, so repeated requests for the same state fire nothing.
    ExposedDropdownMenuBox(
        expanded = !readonly && expanded,
        onExpandedChange = {
            val shouldBeExpanded = !readonly && it
            if (shouldBeExpanded && !expanded) onOpen?.invoke()
            else if (!shouldBeExpanded && expanded) onClose?.let { it() }
            expanded = shouldBeExpanded
        },
        modifier = modifier
    ) {
        // The Surface's own onClick does nothing; opening is handled by the menu box through
        // menuAnchor.
        Surface(
            onClick = {},
            modifier = Modifier
                .testTag("select-$testId")
                .fillMaxSize()
                .menuAnchor(type = ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
                .padding(2.dp),
            enabled = !readonly,
            shape = MaterialTheme.shapes.extraSmall,
            color = Color.Transparent,
            border = borderStroke
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The slide direction follows the sign of the index change. Going from index 1 to
                // 3, the sign is +1, so the new label enters from one full height below and the
                // old one leaves upward. Going from 3 to 1, both directions flip.
                AnimatedContent(
                    targetState = selectedIdx,
                    transitionSpec = {
                        // Compare the incoming number with the previous number.
                        if (targetState != -1 && initialState != -1) {
                            (fadeIn(spring()) +
                                    slideInVertically { (it * (targetState - initialState).sign) } )
                                .togetherWith(
                                    fadeOut(spring())
                                            + slideOutVertically { -1 * (it * (targetState - initialState).sign) }
                                )
                                .using(
                                    SizeTransform(clip = false)
                                )
                        } else {
                            (fadeIn( spring())).togetherWith(
                                fadeOut( spring()))
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    // When the index is -1, getOrNull returns null, so an empty label is shown.
                    Text(
                        text = options.getOrNull(it)?.value ?: "",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = maxLines,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                // The arrow follows the local expanded value, which onExpandedChange keeps false
                // while readonly.
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            }
        }
        // Dismissing by tapping outside reports onClose and collapses without touching the
        // selection.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                onClose?.let { it() }
                expanded = false
            },
            modifier = Modifier.exposedDropdownSize()
        ) {
            // Selection is judged by equality with selectedOption, so equal duplicates in options
            // would all appear selected.
            options.forEachIndexed { index, option ->
                val isSelected = option == selectedOption
                // A click fires onClick first, then the add or remove callback, then onClose, and
                // finally collapses the menu.
                OptionList(
                    title = option.value,
                    isSelected = isSelected,
                    onClick = {
                        onClick?.let { it(option) }
                        if (isSelected) {
                            // Clicking the already selected option asks the caller to remove it.
                            onRemove?.let { it(option) }
                        } else {
                            onAdd?.let { it(option) }
                        }
                        onClose?.let { it() }
                        expanded = false
                    },
                    modifier = Modifier.padding(horizontal = 8.dp)
                )
                // Spacing is placed only between items, never after the last one.
                if (index != options.lastIndex) Spacer(Modifier.height(4.dp))
            }
        }
    }
}
