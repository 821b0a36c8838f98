/*
 * Registers twenty-eight drawable resources from the common source set, each as a DrawableResource
 * that pairs an id of the form drawable:<name> with a single file path. A private object holds one
 * lazily built property per drawable, and each is built by a matching private init_ function only
 * on first read. Public extension properties on Res.drawable hand out those same instances. The
 * internal collector copies all of them into a caller's map under their names. The file-level
 * opt-in lets the InternalResourceApi constructors and annotation be used throughout without
 * marking each declaration.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package telriren.compose.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi

/**
 * Being private, the object is reachable only through the extension getters and the collector
 * below. It is created on first access to any member, but each property still waits for its own
 * lazy block.
 */
private object CommonMainDrawable0 {
  /**
   * By default, by lazy uses the synchronized mode, so concurrent first reads build the resource
   * once. Every later read, from a getter or the collector, returns that same instance.
   */
  public val arrow_up_arrow_down_solid: DrawableResource by 
      lazy { init_arrow_up_arrow_down_solid() }

  public val barcode_scanner: DrawableResource by 
      lazy { init_barcode_scanner() }

  public val image64: DrawableResource by 
      lazy { init_image64() }

  public val fa_camera: DrawableResource by 
      lazy { init_fa_camera() }

  public val fa_circle_info: DrawableResource by 
      lazy { init_fa_circle_info() }

  public val fa_cloud: DrawableResource by 
      lazy { init_fa_cloud() }

  public val fa_comment: DrawableResource by 
      lazy { init_fa_comment() }

  public val fa_comments: DrawableResource by 
      lazy { init_fa_comments() }

  public val fa_download: DrawableResource by 
      lazy { init_fa_download() }

  public val fa_eye: DrawableResource by 
      lazy { init_fa_eye() }

  public val fa_file: DrawableResource by 
      lazy { init_fa_file() }

  public val fa_filter: DrawableResource by 
      lazy { init_fa_filter() }

  public val fa_folder: DrawableResource by 
      lazy { init_fa_folder() }

  public val fa_folder_open: DrawableResource by 
      lazy { init_fa_folder_open() }

  public val fa_image: DrawableResource by 
      lazy { init_fa_image() }

  public val fa_import: DrawableResource by 
      lazy { init_fa_import() }

  public val fa_magnet: DrawableResource by 
      lazy { init_fa_magnet() }

  public val fa_paper_plane: DrawableResource by 
      lazy { init_fa_paper_plane() }

  public val fa_paperclip: DrawableResource by 
      lazy { init_fa_paperclip() }

  public val fa_plus: DrawableResource by 
      lazy { init_fa_plus() }

  public val fa_rotate: DrawableResource by 
      lazy { init_fa_rotate() }

  public val fa_share: DrawableResource by 
      lazy { init_fa_share() }

  public val fa_upload: DrawableResource by 
      lazy { init_fa_upload() }

  public val flag_solid_full: DrawableResource by 
      lazy { init_flag_solid_full() }

  public val icon_duplicate_page: DrawableResource by 
      lazy { init_icon_duplicate_page() }

  public val pen_to_square: DrawableResource by 
      lazy { init_pen_to_square() }

  public val pencil: DrawableResource by 
      lazy { init_pencil() }

  public val signature: DrawableResource by 
      lazy { init_signature() }
}

/**
 * Copies every drawable into the supplied map, keyed by its plain name without the drawable:
 * prefix used in the ids. Map.put replaces any entry with the same key, so calling this twice, or
 * with a map that already holds these names, still leaves one entry each. Reading each property
 * here forces all twenty-eight lazy blocks to run, so after this call no resource in this file is
 * still unbuilt. The annotation makes callers opt in to the internal API.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each key matches its property name character for character. A renamed property needs its key
  // here changed as well, or the map keeps carrying the old name.
  map.put("arrow_up_arrow_down_solid", CommonMainDrawable0.arrow_up_arrow_down_solid)
  map.put("barcode_scanner", CommonMainDrawable0.barcode_scanner)
  map.put("image64", CommonMainDrawable0.image64)
  map.put("fa_camera", CommonMainDrawable0.fa_camera)
  map.put("fa_circle_info", CommonMainDrawable0.fa_circle_info)
  map.put("fa_cloud", CommonMainDrawable0.fa_cloud)
  map.put("fa_comment", CommonMainDrawable0.fa_comment)
  map.put("fa_comments", CommonMainDrawable0.fa_comments)
  map.put("fa_download", CommonMainDrawable0.fa_download)
  map.put("fa_eye", CommonMainDrawable0.fa_eye)
  map.put("fa_file", CommonMainDrawable0.fa_file)
  map.put("fa_filter", CommonMainDrawable0.fa_filter)
  map.put("fa_folder", CommonMainDrawable0.fa_folder)
  map.put("fa_folder_open", CommonMainDrawable0.fa_folder_open)
  map.put("fa_image", CommonMainDrawable0.fa_image)
  map.put("fa_import", CommonMainDrawable0.fa_import)
  map.put("fa_magnet", CommonMainDrawable0.fa_magnet)
  map.put("fa_paper_plane", CommonMainDrawable0.fa_paper_plane)
  map.put("fa_paperclip", CommonMainDrawable0.fa_paperclip)
  map.put("fa_plus", CommonMainDrawable0.fa_plus)
  map.put("fa_rotate", CommonMainDrawable0.fa_rotate)
  map.put("fa_share", CommonMainDrawable0.fa_share)
  map.put("fa_upload", CommonMainDrawable0.fa_upload)
  map.put("flag_solid_full", CommonMainDrawable0.flag_solid_full)
  map.put("icon_duplicate_page", CommonMainDrawable0.icon_duplicate_page)
  map.put("pen_to_square", CommonMainDrawable0.pen_to_square)
  map.put("pencil", CommonMainDrawable0.pencil)
  map.put("signature", CommonMainDrawable0.signature)
}

/**
 * Each Res.drawable extension only forwards to the object's property, so it adds no state, and
 * every read yields the instance made by the matching init function.
 */
public val Res.drawable.arrow_up_arrow_down_solid: DrawableResource
  get() = CommonMainDrawable0.arrow_up_arrow_down_solid

/**
 * Builds the resource with id drawable:arrow_up_arrow_down_solid and one ResourceItem. The empty
 * qualifier set makes that item the default for every configuration, and with a single item there
 * is no variant to choose between. The -1 values for offset and size mean the file at the path is
 * read whole rather than as a slice. The path is relative to the packaged resources, so the file
 * must exist there under this exact name.
 */
private fun init_arrow_up_arrow_down_solid(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:arrow_up_arrow_down_solid",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/arrow_up_arrow_down_solid.xml",
    -1, -1),
    )
)

public val Res.drawable.barcode_scanner: DrawableResource
  get() = CommonMainDrawable0.barcode_scanner

/**
 * Unlike the id and the property, this file name uses a hyphen (barcode-scanner.xml), so the
 * underscore name cannot be used to derive the path here.
 */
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

/**
 * image64 is the only entry pointing at a png raster file; every other init function in this file
 * points at an xml file.
 */
private fun init_image64(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:image64",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/image64.png", -1, -1),
    )
)

/**
 * The fa_ entries from here through fa_upload all follow one pattern: the id is
 * drawable:fa_<name>, and the xml file is named exactly like the property.
 */
public val Res.drawable.fa_camera: DrawableResource
  get() = CommonMainDrawable0.fa_camera

private fun init_fa_camera(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_camera",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_camera.xml", -1, -1),
    )
)

public val Res.drawable.fa_circle_info: DrawableResource
  get() = CommonMainDrawable0.fa_circle_info

private fun init_fa_circle_info(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_circle_info",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_circle_info.xml", -1, -1),
    )
)

public val Res.drawable.fa_cloud: DrawableResource
  get() = CommonMainDrawable0.fa_cloud

private fun init_fa_cloud(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_cloud",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_cloud.xml", -1, -1),
    )
)

public val Res.drawable.fa_comment: DrawableResource
  get() = CommonMainDrawable0.fa_comment

private fun init_fa_comment(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_comment",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_comment.xml", -1, -1),
    )
)

/**
 * fa_comments and fa_comment are separate entries with separate ids and files, differing only by
 * the trailing s, so a typo between them still compiles.
 */
public val Res.drawable.fa_comments: DrawableResource
  get() = CommonMainDrawable0.fa_comments

private fun init_fa_comments(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_comments",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_comments.xml", -1, -1),
    )
)

public val Res.drawable.fa_download: DrawableResource
  get() = CommonMainDrawable0.fa_download

private fun init_fa_download(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_download",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_download.xml", -1, -1),
    )
)

public val Res.drawable.fa_eye: DrawableResource
  get() = CommonMainDrawable0.fa_eye

private fun init_fa_eye(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_eye",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_eye.xml", -1, -1),
    )
)

public val Res.drawable.fa_file: DrawableResource
  get() = CommonMainDrawable0.fa_file

private fun init_fa_file(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_file",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_file.xml", -1, -1),
    )
)

public val Res.drawable.fa_filter: DrawableResource
  get() = CommonMainDrawable0.fa_filter

private fun init_fa_filter(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_filter",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_filter.xml", -1, -1),
    )
)

public val Res.drawable.fa_folder: DrawableResource
  get() = CommonMainDrawable0.fa_folder

private fun init_fa_folder(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_folder",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_folder.xml", -1, -1),
    )
)

public val Res.drawable.fa_folder_open: DrawableResource
  get() = CommonMainDrawable0.fa_folder_open

private fun init_fa_folder_open(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_folder_open",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_folder_open.xml", -1, -1),
    )
)

public val Res.drawable.fa_image: DrawableResource
  get() = CommonMainDrawable0.fa_image

private fun init_fa_image(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_image",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_image.xml", -1, -1),
    )
)

public val Res.drawable.fa_import: DrawableResource
  get() = CommonMainDrawable0.fa_import

private fun init_fa_import(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_import",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_import.xml", -1, -1),
    )
)

public val Res.drawable.fa_magnet: DrawableResource
  get() = CommonMainDrawable0.fa_magnet

private fun init_fa_magnet(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_magnet",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_magnet.xml", -1, -1),
    )
)

public val Res.drawable.fa_paper_plane: DrawableResource
  get() = CommonMainDrawable0.fa_paper_plane

private fun init_fa_paper_plane(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_paper_plane",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_paper_plane.xml", -1, -1),
    )
)

public val Res.drawable.fa_paperclip: DrawableResource
  get() = CommonMainDrawable0.fa_paperclip

private fun init_fa_paperclip(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_paperclip",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_paperclip.xml", -1, -1),
    )
)

public val Res.drawable.fa_plus: DrawableResource
  get() = CommonMainDrawable0.fa_plus

private fun init_fa_plus(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_plus",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_plus.xml", -1, -1),
    )
)

public val Res.drawable.fa_rotate: DrawableResource
  get() = CommonMainDrawable0.fa_rotate

private fun init_fa_rotate(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_rotate",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_rotate.xml", -1, -1),
    )
)

public val Res.drawable.fa_share: DrawableResource
  get() = CommonMainDrawable0.fa_share

private fun init_fa_share(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_share",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_share.xml", -1, -1),
    )
)

public val Res.drawable.fa_upload: DrawableResource
  get() = CommonMainDrawable0.fa_upload

private fun init_fa_upload(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:fa_upload",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/fa_upload.xml", -1, -1),
    )
)

/**
 * From here on the names lack the fa_ prefix, but the id, the map key and the file name still
 * match each other exactly.
 */
public val Res.drawable.flag_solid_full: DrawableResource
  get() = CommonMainDrawable0.flag_solid_full

private fun init_flag_solid_full(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:flag_solid_full",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/flag_solid_full.xml", -1, -1),
    )
)

public val Res.drawable.icon_duplicate_page: DrawableResource
  get() = CommonMainDrawable0.icon_duplicate_page

private fun init_icon_duplicate_page(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:icon_duplicate_page",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/icon_duplicate_page.xml", -1, -1),
    )
)

public val Res.drawable.pen_to_square: DrawableResource
  get() = CommonMainDrawable0.pen_to_square

private fun init_pen_to_square(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:pen_to_square",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/pen_to_square.xml", -1, -1),
    )
)

public val Res.drawable.pencil: DrawableResource
  get() = CommonMainDrawable0.pencil

private fun init_pencil(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:pencil",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/pencil.xml", -1, -1),
    )
)

/**
 * The getter is computed and has no backing field, which is what allows it to be an extension. It
 * reads the object each time, but the lazy value is built only once.
 */
public val Res.drawable.signature: DrawableResource
  get() = CommonMainDrawable0.signature

/**
 * Like every init function here, it is private and called only from its lazy delegate in the
 * object, so it runs at most once per process.
 */
private fun init_signature(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:signature",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/telriren.compose.generated.resources/drawable/signature.xml", -1, -1),
    )
)
