/*
 * Pairs a home menu entry's label and icon with its click handler.
 */
package app.zaldebex.player.ui.main

import androidx.compose.ui.graphics.vector.ImageVector

internal data class HomeDestination(val label: String, val icon: ImageVector, val onClick: () -> Unit)
