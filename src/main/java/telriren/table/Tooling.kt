package telriren.table

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextMeasurer

/**
 * R E M E M B E R J O Y F I L L   T E X T   M E A S U R E R
 */

@Composable
fun rememberTelrirenTextMeasurer(): TextMeasurer {
    val density = LocalDensity.current
    val fontFamilyResolver = LocalFontFamilyResolver.current
    val layoutDirection = LocalLayoutDirection.current
    // Keyed on all three locals so a change in density, font resolver or layout direction builds a
    // new measurer; otherwise measurements would use stale metrics.
    return remember(density, fontFamilyResolver, layoutDirection) {
        TextMeasurer(fontFamilyResolver, density, layoutDirection)
    }
}
