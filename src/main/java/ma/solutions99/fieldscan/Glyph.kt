/*
 * Holds the app's icons as stroked 24 by 24 vectors built from SVG path strings. Each icon is
 * created once, when the object is first used, by one shared builder that fixes the size, stroke
 * width, round caps and joins, and black colour. The icons can then be read as plain properties.
 */
package ma.solutions99.fieldscan

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Icon set built from SVG path strings as stroked 24x24 vectors. */
object Glyph {
    /**
     * Parses the path string into vector nodes and adds them as one unfilled path, stroked with
     * round caps and joins at width 1.8 in the 24 by 24 viewport. Every icon therefore keeps the
     * same line weight. The black stroke is a base colour that a tinting icon composable can
     * replace. When mirror is true, the builder's autoMirror flag lets the icon flip in
     * right-to-left layouts.
     */
    private fun make(
        name: String,
        path: String,
        mirror: Boolean = false,
    ): ImageVector = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f, autoMirror = mirror)
        .addPath(
            pathData = PathParser().parsePathString(path).toNodes(),
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
        .build()

    /**
     * Mirrored because it points in a reading direction, like ChevronLeft and ChevronRight below.
     * The other icons are not mirrored and stay the same in any layout direction.
     */
    val ArrowBack = make("Back", "M20 12H4M11 5L4 12 11 19", mirror = true)
    val DocumentScanner = make("Scanner", "M3 7V3H7M17 3H21V7M21 17V21H17M7 21H3V17M8 6H16V18H8ZM10 10H14M10 14H14")
    val Tune = make("Settings", "M4 6H10M15 6H20M4 12H6M11 12H20M4 18H13M18 18H20M10 3V9M6 9V15M15 15V21")
    val CheckCircle = make("Saved", "M21 12A9 9 0 1 1 18 5M8 11L11 14 20 5")
    val Close = make("Close", "M6 6L18 18M18 6L6 18")
    val AutoAwesome = make("Clarity", "M12 3L14 9 20 11 14 13 12 19 10 13 4 11 10 9ZM20 2V6M18 4H22")
    val CameraAlt = make("Camera", "M3 7H7L9 4H15L17 7H21V20H3ZM16 13A4 4 0 1 1 8 13A4 4 0 1 1 16 13")
    val FileUpload = make("Import", "M12 16V3M7 8L12 3 17 8M4 16V21H20V16")
    val Folder = make("Folder", "M3 5H10L12 8H21V20H3Z")
    val DeleteOutline = make("Trash", "M4 6H20M9 6V3H15V6M6 6L7 21H17L18 6M10 10V17M14 10V17")
    val Search = make("Search", "M17 10A7 7 0 1 1 3 10A7 7 0 1 1 17 10M15 15L21 21")
    val RestoreFromTrash = make("Recover", "M4 6H20M9 6V3H15V6M6 6L7 21H17L18 6M9 13L12 10 15 13M12 10V17")
    val Description = make("Document", "M5 3H14L19 8V21H5ZM14 3V8H19M8 12H16M8 16H16")
    val Edit = make("Rename", "M4 16L16 4 20 8 8 20H4ZM14 6L18 10")
    val ArrowUpward = make("Move up", "M12 21V3M5 10L12 3 19 10")
    val ArrowDownward = make("Move down", "M12 3V21M5 14L12 21 19 14")
    val AddPhotoAlternate = make("Add image", "M17 8V2M14 5H20M12 4H3V21H21V12M3 17L8 11 13 16 16 13 21 18M9 8H9.01")
    val IosShare = make("Share", "M12 16V2M7 7L12 2 17 7M7 10H3V22H21V10H17")
    val BrokenImage = make("Image unavailable", "M3 3H21V21H3ZM3 16L8 11 12 15 16 11 21 16M7 7H8")
    val CropRotate = make("Crop", "M7 2V17H22M2 7H17V22M12 2H22V12M22 2L12 12")
    val RotateRight = make("Rotate", "M20 8V3M20 8H15M20 8A9 9 0 1 0 21 16M8 9H14V15H8Z")
    val RestartAlt = make("Reset", "M3 11V4M3 11H10M3 11A9 9 0 1 1 5 19")
    val FindReplace = make("Replace", "M3 8H21M17 4L21 8 17 12M21 16H3M7 12L3 16 7 20")
    /**
     * Refers to the same ImageVector as CheckCircle instead of building a second one, so both
     * names draw the same check mark.
     */
    val TaskAlt = CheckCircle
    val ChevronLeft = make("Previous", "M15 5L8 12 15 19", mirror = true)
    val ChevronRight = make("Next", "M9 5L16 12 9 19", mirror = true)
    val SaveAlt = make("Save file", "M12 2V16M7 11L12 16 17 11M4 16V22H20V16")
    val Backup = make("Backup", "M7 18H5A4 4 0 0 1 5 10A7 7 0 0 1 19 9A4.5 4.5 0 0 1 20 18H17M12 21V11M8 15L12 11 16 15")
    val Restore = make("Restore", "M3 11V4M3 11H10M3 11A9 9 0 1 1 5 19M12 7V13L16 15")
}
