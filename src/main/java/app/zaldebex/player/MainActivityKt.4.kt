package app.zaldebex.player

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.activation.ActivationScreen
import app.zaldebex.player.ui.settings.SettingsScreen
import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.LicenseAccess

private fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

@Composable
private fun AnimatedContentScope.activationRoute(
    manager: ActivationManager,
    navController: NavHostController,
    licenseAccess: MutableState<LicenseAccess?>,
    entry: NavBackStackEntry,
) {
    // The access is stored before navigating, so main_menu already sees the new license on its
    // first composition.
    ActivationScreen(
        activationManager = manager,
        onActivated = { access ->
            licenseAccess.value = access
            // Leave the activation screen out of the back stack once activated
            navController.navigate("main_menu") {
                // inclusive = true pops the "activation" entry itself as well as everything above
                // it, so main_menu becomes the entry directly below whatever preceded activation.
                popUpTo("activation") { inclusive = true }
            }
        },
        onBack = {
            navController.popBackStack()
        },
    )
}

/**
 * Binds each settings value from the view model to the screen, with the matching view model setter
 * as its change callback.
 */
@Composable
private fun AnimatedContentScope.settingsRoute(
    viewModel: MainViewModel,
    navController: NavHostController,
    dnsState: State<String>,
    username1State: State<String>,
    password1State: State<String>,
    username2State: State<String>,
    password2State: State<String>,
    entry: NavBackStackEntry,
) {
    // Each collectAsState call subscribes for as long as this route is composed and recomposes it
    // whenever the view model emits a new value.
    val checkUpdatesEnabled by viewModel.checkUpdatesEnabled.collectAsState()
    val autoLoginEnabled by viewModel.autoLoginEnabled.collectAsState()
    val showHomeBanner by viewModel.showHomeBanner.collectAsState()
    val showContinueWatching by viewModel.showContinueWatching.collectAsState()
    val showTopDocumentaries by viewModel.showTopDocumentaries.collectAsState()
    val liveOverlayTextScale by viewModel.liveOverlayTextScale.collectAsState()
    val parentalControlEnabled by viewModel.parentalControlEnabled.collectAsState()
    val parentalControlPin by viewModel.parentalPin.collectAsState()
    // The DNS and credential States are read through .value here, so a change to any of them
    // recomposes this route and passes fresh values down. The reset action is wired to clearCache.
    SettingsScreen(
        currentDns = dnsState.value,
        onDnsChange = viewModel::updateDns,
        checkUpdatesEnabled = checkUpdatesEnabled,
        onCheckUpdatesChange = viewModel::setCheckUpdates,
        autoLoginEnabled = autoLoginEnabled,
        onAutoLoginChange = viewModel::setAutoLogin,
        showHomeBanner = showHomeBanner,
        onShowHomeBannerChange = viewModel::setShowHomeBanner,
        showContinueWatching = showContinueWatching,
        onShowContinueWatchingChange = viewModel::setShowContinueWatching,
        showTopDocumentaries = showTopDocumentaries,
        onShowTopDocumentariesChange = viewModel::setShowTopDocumentaries,
        liveOverlayTextScale = liveOverlayTextScale,
        onLiveOverlayTextScaleChange = viewModel::setLiveOverlayTextScale,
        username1 = username1State.value,
        onUsername1Change = viewModel::setUsername1,
        password1 = password1State.value,
        onPassword1Change = viewModel::setPassword1,
        username2 = username2State.value,
        onUsername2Change = viewModel::setUsername2,
        password2 = password2State.value,
        onPassword2Change = viewModel::setPassword2,
        parentalControlEnabled = parentalControlEnabled,
        onParentalControlChange = viewModel::setParentalControlEnabled,
        parentalPin = parentalControlPin,
        onParentalPinChange = viewModel::setParentalPin,
        onManageProfiles = { navController.navigate("profiles") },
        onOpenActivationCodes = { navController.navigate("activation_codes") },
        onOpenAdminPanel = { navController.navigate("admin_panel") },
        onResetApp = viewModel::clearCache,
    )
}
