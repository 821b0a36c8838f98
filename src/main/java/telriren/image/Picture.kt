/*
 * Renders an attachment as a tile that can show a selection state and an optional delete button.
 * Picture wraps the image in a padded, clipped Box. When selected changes, one transition animates
 * the image's corner radius, scale and dark overlay together. ImageCheckbox runs its own
 * transition for the round marker in the corner. Whether the tile and marker respond to taps, and
 * whether the delete button appears, depends only on which callbacks the caller passes; both
 * default to null, which gives a plain static tile.
 */
package telriren.image

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import telriren.utils.Attachment

/**
 * Selection is controlled by the caller: selected is only read here, and taps only invoke
 * onSelectorClicked, so the caller must change selected for the visuals to change.
 */
@Composable
internal fun Picture(
    image: Attachment,
    selected: Boolean,
    onSelectorClicked: (() -> Unit)? = null,
    onDelete: ((Attachment) -> Unit)? = null,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainerHighest,
    margin: Dp = 0.dp,
    modifier: Modifier = Modifier,
    maxAllowedSizeMB: Int? = null
) {

    // The caller's modifier is chained after padding, clip and background, so it applies inside
    // the margin and the rounded clip. The whole tile is clickable only when onSelectorClicked is
    // given.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(margin)
            .clip(MaterialTheme.shapes.medium)
            .background(containerColor)
            .clickable(enabled = onSelectorClicked != null) { onSelectorClicked?.invoke() }
            .then(modifier),
        contentAlignment = Alignment.TopStart
    ) {

        // A single transition keyed on selected keeps the three animated values below in step, so
        // they start and finish together.
        val transition = updateTransition(selected, label = null)
        val animatedCornerRadius by transition.animateDp(label = "DpAnimation") { isSelected ->
            if (isSelected)
                20.dp
            else
                12.dp
        }
        // graphicsLayer scaling changes only how the image is drawn, not its layout. An image laid
        // out 200dp wide draws at 180dp when selected, while the space it takes stays 200dp.
        val animatedScale by transition.animateFloat(label = "FloatAnimation") { isSelected ->
            if (isSelected)
                0.9f
            else
                1f
        }
        val animatedColor by transition.animateColor(label = "ColorAnimation") { isSelected ->
            if (isSelected)
                Color.Black.copy(alpha = 0.35f)
            else
                Color.Transparent
        }

        Image(
            url = image.url,
            urlName = "Image ${image.id}",
            modifier = Modifier
                .align(Alignment.Center)
                .wrapContentHeight()
                .graphicsLayer {
                    // With clip set to true, this shape rounds the image's own corners by the
                    // animated radius, 12dp at rest and 20dp when selected, separately from the
                    // tile's clip.
                    shape = RoundedCornerShape(animatedCornerRadius)
                    scaleX = animatedScale
                    scaleY = animatedScale
                    clip = true
                }
                .drawWithContent {
                    // The content is drawn first so the tint rectangle lands on top of the image;
                    // the tint is painted only while selected is true.
                    drawContent()
                    if (selected)
                        drawRect(animatedColor)
                }
        )

        // The marker uses the same callback as the tile, so tapping either one has the same
        // effect.
        if (onSelectorClicked != null) {
            ImageCheckbox(
                selected,
                onSelectorClicked,
                Modifier.align(Alignment.TopEnd)
            )
        }

        // onDelete receives the attachment itself, which lets one handler serve every tile in a
        // list.
        if (onDelete != null) {
            FilledTonalIconButton(
                modifier = Modifier.padding(top = 2.dp, end = 2.dp)
                    .align(Alignment.TopEnd),
                onClick = { onDelete.invoke(image) },
                colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = MaterialTheme.colorScheme.errorContainer)
            ) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "Delete picture",
                    Modifier.align(Alignment.Center)
                )
            }
        }
    }
}

/**
 * The fill, stroke and check colors follow checked alone; this composable keeps no state of its
 * own.
 */
@Composable
private fun ImageCheckbox(
    checked: Boolean,
    onCheckedChange: () -> Unit,
    modifier: Modifier = Modifier
) {
    val transition = updateTransition(targetState = checked, label = null)
    val bgColor by transition.animateColor(
        label = "ColorAnimation"
    ) { ch ->
        if (ch) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHighest
    }

    val checkToColor by transition.animateColor(
        label = "ColorAnimation"
    ) { ch ->
        if (ch) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    }

    val strokeToColor by transition.animateColor(
        label = "ColorAnimation"
    ) { ch ->
        if (ch) Color.Transparent else MaterialTheme.colorScheme.outlineVariant
    }

    // Padding comes before clip and size, so the 8dp gap sits outside the 24dp circle, and the tap
    // area, border and fill are all circular.
    Box(
        Modifier
            .padding(8.dp)
            .clip(shape = CircleShape)
            .size(24.dp)
            .clickable(onClick = onCheckedChange)
            .border(2.dp, strokeToColor, CircleShape)
            .background(color = bgColor)
            .then(modifier),
        contentAlignment = Alignment.TopStart
    ) {

        // The check icon fades and scales in when checked becomes true. No exit is passed, so the
        // default exit animation runs when it is cleared.
        AnimatedVisibility(
            modifier = Modifier
                .align(Alignment.Center),
            visible = checked,
            enter = fadeIn() + scaleIn()
        ) {
            Icon(
                Icons.Default.Check,
                "select picture",
                modifier = Modifier.size(16.dp),
                tint = checkToColor
            )
        }
    }
}
