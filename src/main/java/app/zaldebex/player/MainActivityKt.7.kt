package app.zaldebex.player

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.theme.panelBorder
import app.zaldebex.player.ui.theme.surfaceDark
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun TvSideNavigation(
    currentDestination: NavDestination?,
    primaryScreens: List<Screen>,
    secondaryScreens: List<Screen>,
    onSelect: (Screen) -> Unit,
    requestInitialFocus: Boolean = false,
    homeNavigationFocusRequester: FocusRequester,
    pendingFocusTarget: FocusRequester? = null,
    expiresAtMillis: Long? = null,
    onExit: () -> Unit
) {
    // Keyless remember: the screen lists and their focus requesters are fixed at first
    // composition, and later list changes are ignored.
    val allScreens = remember { primaryScreens + secondaryScreens }
    val navigationFocusRequesters = remember { allScreens.associateWith { FocusRequester() } }

    // The screen whose route is part of the current destination's hierarchy, else the first primary one
    val selectedScreen = allScreens.firstOrNull { screen ->
        currentDestination?.hierarchy?.any { it.route == screen.route } == true
    } ?: primaryScreens.first()

    // Recomputed only when expiresAtMillis changes. The date is formatted in the device's default
    // time zone.
    val expirationLabel = remember(expiresAtMillis) {
        when {
            expiresAtMillis == null -> "Expiration non communiquée"
            // Expiry dates from 9999-12-31 on mean the playlist never expires
            expiresAtMillis >= 253402214400000L -> "Playlist : à vie"
            else -> "Expire : " + SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(Date(expiresAtMillis))
        }
    }
    // Not remembered, so the clock is re-read on each recomposition. A null expiry never counts as
    // expired.
    val expired = expiresAtMillis != null && expiresAtMillis < System.currentTimeMillis()

    // Reruns whenever the selected screen changes while initial focus is requested, so focus
    // follows navigation. Home uses the caller's requester rather than its own map entry.
    LaunchedEffect(requestInitialFocus, selectedScreen) {
        if (requestInitialFocus) {
            if (selectedScreen == Screen.Home) {
                homeNavigationFocusRequester.requestFocusSafely()
            } else {
                // getValue cannot miss, because selectedScreen always comes from allScreens. An
                // empty primaryScreens list throws earlier, in first().
                navigationFocusRequesters.getValue(selectedScreen).requestFocusSafely()
            }
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxHeight()
            .width(176.dp)
            .border(1.dp, panelBorder),
        color = surfaceDark,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        NavigationSidebar(
            expired = expired,
            subtitle = expirationLabel,
            primaryItems = primaryScreens,
            secondaryItems = secondaryScreens,
            onExit = onExit,
            pendingFocusTarget = pendingFocusTarget,
            currentDestination = currentDestination,
            onSelect = onSelect,
            homeFocusRequester = homeNavigationFocusRequester,
            focusRequesters = navigationFocusRequesters
        )
    }
}
