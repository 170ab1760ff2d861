/*
 * Wraps content in a Material 3 light scheme that overrides only the primary color, with BlueMain.
 */
package me.telnoro.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val BlueMain = Color(0xFF1E63D6)
val TextGray = Color(0xFF6B7280)

@Composable
fun TelnoRoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = BlueMain), content = content)
}
