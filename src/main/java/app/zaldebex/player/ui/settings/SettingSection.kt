/*
 * Holds the title, icon and description shown for one settings section.
 */
package app.zaldebex.player.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

internal data class SettingSection(
    val title: String,
    val icon: ImageVector,
    val description: String
)
