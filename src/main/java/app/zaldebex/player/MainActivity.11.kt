package app.zaldebex.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import androidx.navigation.hierarchy
import app.zaldebex.player.ui.theme.surfaceDark

// Bottom navigation bar: a box holding a row of screen items, each either a stacked icon and label
// or a horizontal icon and label depending on screen orientation, forwarding clicks to the handler.
@Composable
private fun MobileBottomNavigation(
    items: List<Screen>,
    currentDestination: NavDestination?,
    onScreenSelected: (Screen) -> Unit,
) {
    val configuration = LocalConfiguration.current
    // Width and height are compared in dp, and a square screen counts as portrait.
    val landscape = configuration.screenWidthDp > configuration.screenHeightDp
    // This is the bottom inset of the system navigation bar, used below to lift the bar clear of
    // it.
    val navigationInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val navShape = RoundedCornerShape(28.dp)
    val navHeight = if (landscape) 48.dp else 70.dp
    // These only override labels. The item order comes from the items list.
    val bottomLabels = mapOf(
        Screen.Home to "Accueil",
        Screen.Live to "Direct",
        Screen.Films to "Films",
        Screen.Series to "Séries",
        Screen.Guide to "Replay",
    )
    val horizontalInset = if (landscape) 72.dp else 12.dp
    // The box reserves the nav-bar inset plus 10dp, and its bottom padding takes the inset plus
    // 6dp, so the row sits above the system bar with 4dp of room on top. For example, with a 24dp
    // inset in portrait the box is 104dp tall, 30dp is padding and the 70dp row is bottom-aligned.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(navHeight + navigationInset + 10.dp)
            .padding(start = horizontalInset, end = horizontalInset, bottom = navigationInset + 6.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(navHeight)
                .clip(navShape)
                .background(surfaceDark.copy(alpha = 0.97f))
                .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.72f), navShape)
                .padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            items.forEach { screen ->
                val selected = currentDestination
                    ?.hierarchy
                    ?.any { it.route == screen.route } == true
                // Screens missing from the map keep their own label.
                val label = bottomLabels[screen] ?: screen.label
                val itemShape = RoundedCornerShape(22.dp)
                val contentColor = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                // Equal weights split the row evenly whatever the item count. The clip comes
                // before the background and the clickable so both the gradient and the touch
                // feedback follow the rounded shape.
                val itemModifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(itemShape)
                    .then(
                        if (selected) {
                            Modifier.background(
                                Brush.horizontalGradient(
                                    listOf(Color(0xFF22D3EE), Color(0xFF2563EB))
                                )
                            )
                        } else Modifier
                    )
                    .clickable { onScreenSelected(screen) }
                    .padding(horizontal = if (landscape) 8.dp else 3.dp)
                val fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                if (landscape) {
                    Row(
                        modifier = itemModifier,
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = screen.icon,
                            contentDescription = label,
                            modifier = Modifier.size(18.dp),
                            tint = contentColor,
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        // A single line with clipping cuts long labels off instead of wrapping
                        // them, which keeps each item at the fixed bar height.
                        Text(
                            text = label,
                            color = contentColor,
                            fontWeight = fontWeight,
                            overflow = TextOverflow.Clip,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                } else {
                    Column(
                        modifier = itemModifier,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(
                            imageVector = screen.icon,
                            contentDescription = label,
                            modifier = Modifier.size(22.dp),
                            tint = contentColor,
                        )
                        Spacer(modifier = Modifier.height(3.dp))
                        Text(
                            text = label,
                            color = contentColor,
                            fontWeight = fontWeight,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Clip,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
