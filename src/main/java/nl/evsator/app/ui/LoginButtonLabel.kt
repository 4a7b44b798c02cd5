/*
 * Holds a fixed label string and draws it as a Text inside a button's row.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LoginButtonLabel(private val button: String) {
    @Composable
    operator fun RowScope.invoke() { Text(button) }
}
