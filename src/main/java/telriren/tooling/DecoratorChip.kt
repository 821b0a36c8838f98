package telriren.tooling

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import telriren.Decorator
import telriren.compose.generated.resources.Res
import telriren.compose.generated.resources.fa_camera
import telriren.compose.generated.resources.fa_comment
import telriren.compose.generated.resources.fa_comments
import telriren.compose.generated.resources.fa_cloud
import telriren.compose.generated.resources.fa_download
import telriren.compose.generated.resources.fa_eye
import telriren.compose.generated.resources.fa_file
import telriren.compose.generated.resources.fa_filter
import telriren.compose.generated.resources.fa_folder
import telriren.compose.generated.resources.fa_folder_open
import telriren.compose.generated.resources.fa_image
import telriren.compose.generated.resources.fa_import
import telriren.compose.generated.resources.fa_magnet
import telriren.compose.generated.resources.fa_paper_plane
import telriren.compose.generated.resources.fa_paperclip
import telriren.compose.generated.resources.fa_plus
import telriren.compose.generated.resources.fa_rotate
import telriren.compose.generated.resources.fa_share
import telriren.compose.generated.resources.fa_upload
import telriren.compose.generated.resources.fa_circle_info
import telriren.compose.generated.resources.flag_solid_full
import telriren.compose.generated.resources.pencil
import telriren.compose.generated.resources.pen_to_square
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Icon helper map for decorator names, using shared Font Awesome resources.
 * Keys match what may be sent in `decorator.icon` (case-insensitive).
 */
private val defaultDecoratorIconMap: Map<String, DrawableResource> = mapOf(
    "camera" to Res.drawable.fa_camera,
    "import" to Res.drawable.fa_import,
    "paperclip" to Res.drawable.fa_paperclip,
    "image" to Res.drawable.fa_image,
    "file" to Res.drawable.fa_file,

    // Comments
    "comment" to Res.drawable.fa_comment,
    "comments" to Res.drawable.fa_comments,
    "upload" to Res.drawable.fa_upload,
    "download" to Res.drawable.fa_download,
    "rotate" to Res.drawable.fa_rotate,
    "cloud" to Res.drawable.fa_cloud,
    "filter" to Res.drawable.fa_filter,
    "share" to Res.drawable.fa_share,
    "paper-plane" to Res.drawable.fa_paper_plane,
    "paper-plnae" to Res.drawable.fa_paper_plane, // alias for a misspelled key
    "plus" to Res.drawable.fa_plus,
    "folder" to Res.drawable.fa_folder,
    "folder-open" to Res.drawable.fa_folder_open,
    "magnet" to Res.drawable.fa_magnet,

    // Misc
    "eye" to Res.drawable.fa_eye,
    "circle-info" to Res.drawable.fa_circle_info,
    "flag" to Res.drawable.flag_solid_full,
    "pencil" to Res.drawable.pencil,
    "pen-to-square" to Res.drawable.pen_to_square,
)

/**
 * Decorator chip/menu shared constants.
 */
private val ChipShape = RoundedCornerShape(8.dp)
private val DecoratorIconSize = 16.dp

/**
 * Resolves a decorator's icon to a shared Compose resource.
 *
 * The [name] is matched case-insensitively against [defaultDecoratorIconMap].
 * If not found, a generic image icon is used.
 */
private fun decoratorIconFor(name: String?): DrawableResource? {
    // Returning null here lets a label-only decorator render without an icon slot.
    if (name.isNullOrBlank()) return null
    // Lowercasing is what makes the lookup case-insensitive, so the map keys must stay lowercase.
    val key = name.lowercase()
    // Any non-blank name that is not in the map still gets the image icon. So the result is null
    // only for a null or blank name, which is how callers tell "no icon" apart from "unknown
    // icon".
    return defaultDecoratorIconMap[key] ?: defaultDecoratorIconMap["image"]
}

/**
 * Parses a hex color string (e.g. "#FF0000" or "FF0000") into a Compose [Color].
 *
 * Returns `null` if [hex] is blank, invalid, or doesn't represent a 6-digit RGB value.
 */
private fun parseDecoratorColor(hex: String?): Color? {
    if (hex.isNullOrBlank()) return null
    val cleaned = hex.removePrefix("#").trim()
    // The length check comes after the "#" is removed and the string is trimmed, so both "#FF0000"
    // and "FF0000" pass. Eight-digit ARGB and three-digit shorthand are rejected rather than
    // guessed at.
    if (cleaned.length != 6) return null
    // toLongOrNull returns null for any non-hex character, so a malformed colour drops back to the
    // caller's fallback instead of throwing.
    val value = cleaned.toLongOrNull(radix = 16) ?: return null
    // Setting the alpha byte makes every parsed colour fully opaque; the six hex digits only
    // supply RGB. For example, "FF0000" gives 0xFFFF0000, which is opaque red. toInt keeps the low
    // 32 bits, so the ARGB layout survives the conversion.
    return Color((0xFF000000 or value).toInt())
}

/**
 * Shared internal composable rendering a decorator's icon and/or label inside a [Row].
 *
 * Handles the shared icon-only vs icon+label logic so both [DecoratorChip] and
 * [DecoratorMenu] use a single source of truth.
 *
 * @param decorator The decorator to render.
 * @param tint The [Color] applied to both the icon and text.
 * @param hasLabel Whether the decorator has a non-blank label to display.
 * @param iconSize The size of the icon.
 * @param textStyle The [TextStyle] for the label text.
 * @param modifier Optional [androidx.compose.ui.Modifier] for the inner row.
 */
@Composable
private fun DecoratorItemContent(
    decorator: Decorator,
    tint: Color,
    hasLabel: Boolean,
    iconSize: Dp,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
) {
    // Cached per icon name; a change to decorator.icon triggers a new lookup.
    val iconRes = remember(decorator.icon) { decoratorIconFor(decorator.icon) }
    // Spacing between children only matters when both the icon and the label are shown. A single
    // child is centred instead.
    val arrangement = if (iconRes != null && hasLabel) {
        Arrangement.spacedBy(4.dp)
    } else {
        Arrangement.Center
    }

    Row(
        modifier = modifier.padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = arrangement,
    ) {
        if (iconRes != null) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = decorator.label ?: decorator.icon,
                modifier = Modifier.size(iconSize),
                tint = tint,
            )
        }

        // hasLabel is supplied by the caller rather than derived here. The chip and the menu both
        // compute it as a non-blank label, so blank labels never render an empty Text.
        if (hasLabel) {
            // hasLabel guarantees a non-blank label here, so the empty-string default is only
            // there to satisfy the nullable type.
            Text(
                text = decorator.label ?: "",
                color = tint,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = textStyle,
            )
        }
    }
}

/**
 * A decorator chip rendered as a [JoyChipButton].
 *
 * Each chip displays the decorator's icon (if [Decorator.icon] is non-blank) and/or
 * label text (if [Decorator.label] is non-blank). The chip color is derived from
 * [Decorator.color] as a hex string (e.g. `"#FF0000"`), and applied to the icon and
 * text, and at 12% alpha to the chip background. If no color is set, defaults to [LocalContentColor].
 *
 * Click events are forwarded to the provided [onClick] callback.
 *
 * @param decorator The [Decorator] model to render.
 * @param onClick Callback invoked when the chip is clicked.
 * @param modifier Optional [Modifier] for the chip.
 */
@Composable
public fun DecoratorChip(
    decorator: Decorator,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val hasIcon = !decorator.icon.isNullOrBlank()
    val hasLabel = !decorator.label.isNullOrBlank()

    // A decorator with neither icon nor label renders nothing at all, not even an empty chip.
    if (!hasIcon && !hasLabel) return

    // Keyed on the raw string, so parsing reruns only when decorator.color changes.
    val explicitColor = remember(decorator.color) { parseDecoratorColor(decorator.color) }
    val effectiveColor = explicitColor ?: LocalContentColor.current
    // The background is keyed on the resolved colour, so it also updates when the ambient content
    // colour changes while no explicit colour is set.
    val backgroundColor = remember(effectiveColor) { effectiveColor.copy(alpha = 0.12f) }

    JoyChipButton(
        onClick = onClick,
        modifier = modifier,
        colors = IconButtonDefaults.iconButtonColors().copy(containerColor = backgroundColor),
        shape = ChipShape,
    ) {
        DecoratorItemContent(
            decorator = decorator,
            tint = effectiveColor,
            hasLabel = hasLabel,
            iconSize = DecoratorIconSize,
            textStyle = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * A button that opens a dropdown menu listing the given decorators.
 * Selecting an item invokes [onDecoratorClick] and closes the menu.
 */
@Composable
public fun DecoratorMenu(
    modifier: Modifier = Modifier,
    id: String,
    decorators: List<Decorator>,
    onDecoratorClick: (Decorator) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Read once in composable scope, because the DropdownMenu item lambdas below use this value as
    // the fallback colour for each item.
    val fallbackColor = LocalContentColor.current

    Box(
        modifier = modifier.testTag("decorator-menu-$id"),
        contentAlignment = Alignment.Center,
    ) {
        JoyIconButton(
            onClick = { expanded = true },
            shape = ChipShape,
        ) {
            Icon(
                painter = painterResource(Res.drawable.fa_plus),
                contentDescription = null,
            )
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Every decorator gets a menu item, including ones with neither icon nor label, which
            // show up as an empty row.
            decorators.forEach { decorator ->
                val itemColor = parseDecoratorColor(decorator.color) ?: fallbackColor
                // The padding is zeroed because DecoratorItemContent already applies its own 6.dp
                // padding.
                DropdownMenuItem(
                    contentPadding = PaddingValues(0.dp),
                    text = {
                        DecoratorItemContent(
                            decorator = decorator,
                            tint = itemColor,
                            hasLabel = !decorator.label.isNullOrBlank(),
                            iconSize = 18.dp,
                            textStyle = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    },
                    onClick = {
                        onDecoratorClick(decorator)
                        expanded = false
                    },
                )
            }
        }
    }
}
