/*
 * Renders a title as semi-bold Text; the plain-string form wraps its string in an unstyled
 * AnnotatedString and delegates to the annotated form, so both share one style.
 */
package telriren.tooling

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight

@Composable
fun JoyTitle(title: String, modifier: Modifier = Modifier) =
    JoyTitle(buildAnnotatedString { append(title) }, modifier)

@Composable
fun JoyTitle(title: AnnotatedString, modifier: Modifier = Modifier) =
    Text(title, modifier, fontWeight = FontWeight.SemiBold)
