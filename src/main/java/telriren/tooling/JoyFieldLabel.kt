/*
 * Renders a form field's label row: the title with an optional required marker, any decorators,
 * and a slot for caller actions. The validity value drives three things: the title's color and
 * weight, whether a trailing asterisk is added, and the test tag. Decorators either appear as
 * separate chips or collapse into one menu, depending on how many there are compared to the
 * visible limit. The actions sit outside the weighted inner row, so they keep their natural width
 * at the end.
 */
package telriren.tooling

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import telriren.Decorator
import telriren.tools.validation.ComponentInvalid
import telriren.tools.validation.ComponentValid
import telriren.tools.validation.ComponentValidity
import telriren.tools.validation.Invalid

@Composable
fun JoyFieldLabel(
    modifier: Modifier = Modifier,
    id: String,
    title: String,
    validity: ComponentValidity?,
    hasTrailingIcon: Boolean,
    decorators: List<Decorator>? = emptyList(),
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    visibleLimitInFields: Int,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Only an Invalid value counts as not valid, so null and every other validity leave the label
    // in the normal content color.
    val isValid = remember(validity) {
        validity !is Invalid
    }
    // Animating the color makes the label fade between the content color and the error color
    // instead of switching at once when validity flips.
    val color by animateColorAsState(
        targetValue = if (isValid) LocalContentColor.current else MaterialTheme.colorScheme.error,
        label = "label-color",
    )
    // A non-null validity marks the field as required.
    val label = remember(title, validity != null) {
        // The cache key is only whether validity is present, so switching between valid and
        // invalid reuses the string. For example, title "Name" with any validity becomes "Name *".
        buildAnnotatedString {
            append(title)
            if (validity != null) {
                append(" *")
            }
        }
    }
    // For id "email" with a ComponentInvalid value, the tag is
    // "comp-label-email-comp-required-inValid". This when must list every validity type to stay
    // exhaustive.
    val testTag = when (validity) {
        is ComponentInvalid -> "comp-label-$id-comp-required-inValid"
        is ComponentValid -> "comp-label-$id-comp-required-valid"
        null -> "comp-label-$id"
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the title and decorators the width left over after the actions.
        // SpaceBetween pushes the decorators to the far end of that space.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                modifier = Modifier.testTag(testTag),
                text = label,
                color = color,
                style = MaterialTheme.typography.labelLarge.merge(
                    fontWeight = if (!isValid) FontWeight.Bold else null,
                ),
            )
            // Shadowing the parameter treats a null list as empty, so no decorator area is drawn.
            val decorators = decorators.orEmpty()
            if (decorators.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier
                        .padding(
                            horizontal = if (hasTrailingIcon) 4.dp else 0.dp
                        ),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    itemVerticalAlignment = Alignment.CenterVertically
                ) {
                    // With a limit of 2, three decorators collapse into the menu, while exactly
                    // two are shown as chips. A limit of 0 sends any decorator to the menu.
                    if (decorators.size > visibleLimitInFields) {
                        DecoratorMenu(
                            modifier = Modifier,
                            id = id,
                            decorators = decorators,
                            onDecoratorClick = { onDecoratorClick?.invoke(it) }
                        )
                    } else {
                        decorators.forEach { decorator ->
                            DecoratorChip(
                                modifier = Modifier,
                                decorator = decorator,
                                onClick = {
                                    onDecoratorClick?.invoke(decorator)
                                }
                            )
                        }

                    }

                }
            }
        }
        // The actions get onSurfaceVariant as their content color, so they are not affected by the
        // label's error tint.
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                actions()
            }
        }
    }
}
