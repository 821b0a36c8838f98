package telriren.compose.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi

private object CommonMainDrawable0 {
  /**
   * Each resource is built on first access through lazy, so loading this object creates no
   * DrawableResource until a getter or the collector reads it.
   */
  public val arrow_up_arrow_down_solid: DrawableResource by 
      lazy { init_arrow_up_arrow_down_solid() }

  public val barcode_scanner: DrawableResource by 
      lazy { init_barcode_scanner() }

  public val image64: DrawableResource by 
      lazy { init_image64() }
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The map keys are the bare resource names, without the "drawable:" prefix used as the resource
  // id, and a put with an existing key replaces the earlier entry.
  map.put("arrow_up_arrow_down_solid", CommonMainDrawable0.arrow_up_arrow_down_solid)
  map.put("barcode_scanner", CommonMainDrawable0.barcode_scanner)
  map.put("image64", CommonMainDrawable0.image64)
}

public val Res.drawable.arrow_up_arrow_down_solid: DrawableResource
  get() = CommonMainDrawable0.arrow_up_arrow_down_solid

/**
 * Two files share this id; at runtime the item whose qualifier set matches the environment is
 * picked, and here both sets are empty.
 */
private fun init_arrow_up_arrow_down_solid(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:arrow_up_arrow_down_solid",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/arrow-up-arrow-down-solid.svg",
    -1, -1),
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/arrow_up_arrow_down_solid.xml",
    -1, -1),
    )
)

public val Res.drawable.barcode_scanner: DrawableResource
  get() = CommonMainDrawable0.barcode_scanner

private fun init_barcode_scanner(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:barcode_scanner",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/barcode-scanner.xml", -1, -1),
    )
)

public val Res.drawable.image64: DrawableResource
  get() = CommonMainDrawable0.image64

private fun init_image64(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:image64",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/image64.png", -1, -1),
    )
)
