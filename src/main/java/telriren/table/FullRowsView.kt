/*
 * Declares the parameterless composable FullRowsView in the table package.
 */
package telriren.table

import androidx.compose.runtime.Composable

@Composable
fun FullRowsView() {
}
