package app.zaldebex.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import app.zaldebex.player.ui.requestFocusSafely

@Composable
private fun TvSideNavigationContent(
    playlistStatusError: Boolean,
    playlistStatusText: String,
    primaryScreens: List<Screen>,
    secondaryScreens: List<Screen>,
    onQuit: () -> Unit,
    contentFocusRequester: FocusRequester?,
    currentDestination: NavDestination?,
    onOpenScreen: (Screen) -> Unit,
    tvNavFirstFocus: FocusRequester,
    tvNavFocusRequesters: Map<Screen, FocusRequester>,
) {
    // The column scrolls so later items and Quit stay reachable when the list is taller than the
    // screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(vertical = 10.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 4.dp
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.zaldebex_icon_uhd),
                contentDescription = "ZALDEBEX",
                modifier = Modifier.size(42.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "ZALDEBEX",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Error status switches to the error color; longer text is cut at two lines.
        Text(
            text = playlistStatusText,
            modifier = Modifier.padding(bottom = 5.dp),
            color = if (playlistStatusError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
        )

        // Each non-Home primary screen must have an entry in tvNavFocusRequesters, because
        // getValue throws NoSuchElementException for a missing key.
        primaryScreens.forEach { screen ->
            val selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true
            TvNavigationItem(
                screen = screen,
                selected = selected,
                onClick = { onOpenScreen(screen) },
                // Home uses the shared first-focus requester; the others have their own.
                requester = if (screen == Screen.Home) tvNavFirstFocus else tvNavFocusRequesters.getValue(screen),
                onFocusRequest = contentFocusRequester?.let { requester -> { requester.requestFocusSafely() } },
            )
        }

        Spacer(Modifier.height(4.dp))

        // Every secondary screen needs a requester in tvNavFocusRequesters, since getValue throws
        // for a missing one; Home gets no special case here.
        secondaryScreens.forEach { screen ->
            val selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true
            TvNavigationItem(
                screen = screen,
                selected = selected,
                onClick = { onOpenScreen(screen) },
                requester = tvNavFocusRequesters.getValue(screen),
                onFocusRequest = contentFocusRequester?.let { requester -> { requester.requestFocusSafely() } },
            )
        }

        // Quit is never shown as selected and has no entry in the requester map, so its requester
        // is remembered here to stay the same across recompositions.
        TvNavigationItem(
            screen = Screen.Quit,
            selected = false,
            onClick = onQuit,
            requester = remember { FocusRequester() },
            onFocusRequest = contentFocusRequester?.let { requester -> { requester.requestFocusSafely() } },
        )
    }
}
