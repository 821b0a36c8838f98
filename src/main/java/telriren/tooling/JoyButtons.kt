/*
 * Provides two small clickable boxes used as buttons. The first fills its shape with the given
 * container colour and sets the content colour for what it holds. The second only clips its
 * content and enforces the minimum touch size.
 */
package telriren.tooling

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role

/** A compact button in the shape and colours given, as large as its content (decorator chips). */
@Composable
fun JoyChipButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: IconButtonColors,
    shape: Shape,
    content: @Composable () -> Unit,
) {
    // The clip comes before background and clickable, so both the fill and the click feedback stay
    // inside the shape. No minimum size is applied, so the chip is only as large as its content.
    Box(
        modifier = modifier
            .clip(shape)
            .background(colors.containerColor)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Icons and text inside pick up contentColor through LocalContentColor.
        CompositionLocalProvider(LocalContentColor provides colors.contentColor, content = content)
    }
}

/** A small clickable icon holder of the minimum touch size, clipped to [shape]. */
@Composable
fun JoyIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .clip(shape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
