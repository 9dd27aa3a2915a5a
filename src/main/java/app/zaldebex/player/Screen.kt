/*
 * Defines the fixed set of navigation destinations, each pairing a route string with an uppercase
 * French label and an icon.
 */
package app.zaldebex.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because the class is sealed, these eight objects are its only values, so a when over Screen can
 * be exhaustive without an else branch.
 */
sealed class Screen(val route: String, val label: String, val icon: ImageVector) {
    /**
     * Home's route is main_menu and Live's is categories, so routes differ from the object names
     * and lookups must use route.
     */
    object Home : Screen("main_menu", "ACCUEIL", Icons.Default.Home)
    object Live : Screen("categories", "TV DIRECT", Icons.Default.Tv)
    object Films : Screen("films", "FILMS", Icons.Default.Movie)
    object Series : Screen("series", "SÉRIES", Icons.Default.VideoLibrary)
    object Guide : Screen("epg", "GUIDE", Icons.Default.CalendarMonth)
    object Playlists : Screen("playlists", "LISTES", Icons.Default.PlaylistPlay)
    object Settings : Screen("settings", "RÉGLAGES", Icons.Default.Settings)
    object Quit : Screen("quit", "QUITTER", Icons.Default.ExitToApp)
}
