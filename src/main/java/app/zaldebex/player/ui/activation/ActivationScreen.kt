/*
 * Shows a locked activation card with this device's key and lets the user ask the
 * ActivationManager whether the device is licensed. Tapping the check button runs the local
 * checkActivation in a coroutine scope tied to this composition. A success reports an active
 * LicenseAccess through onActivated. A failure falls back to a trial check, but only when
 * onTrialVerified is supplied. Two remembered state values, isChecking and message, drive the
 * button's spinner and the text line under the device key. The continue and back buttons appear
 * only when their callbacks are non-null.
 */
package app.zaldebex.player.ui.activation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zaldebex.player.ui.theme.surfaceDark
import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.ActivationResult
import app.zaldebex.player.utils.LicenseAccess
import app.zaldebex.player.utils.TrialAccess
import app.zaldebex.player.utils.TrialResult
import app.zaldebex.player.utils.readDeviceIdentity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun ActivationScreen(
    activationManager: ActivationManager,
    onActivated: (LicenseAccess) -> Unit,
    onContinue: (() -> Unit)? = null,
    onTrialVerified: ((TrialAccess) -> Unit)? = null,
    onBack: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and kept across recompositions, using the application context rather than the
    // activity's own context.
    val identity = remember { readDeviceIdentity(context.applicationContext) }
    var isChecking by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // The same address is passed to every activation check made from this screen.
    val serverUrl = "https://license-server.example/"

    // Runs both checks in order, activation first and then the trial if needed, inside one
    // coroutine, so isChecking stays true until every step has finished.
    fun checkActivation() {
        // Both values are set before launching, so the button disables at once and any earlier
        // text disappears. Because the button stays disabled while isChecking is true, a second
        // tap cannot start an overlapping check.
        isChecking = true
        message = null
        scope.launch {
            when (val result = activationManager.checkActivation(serverUrl)) {
                is ActivationResult.Success -> {
                    // Formats the expiry millis as day, full French month name and four-digit
                    // year, following the "d MMMM yyyy" pattern.
                    val date = SimpleDateFormat("d MMMM yyyy", Locale.FRENCH).format(Date(result.license.expiresAtMillis))
                    message = "Application activée jusqu’au $date."
                    // The callback runs before isChecking is cleared, so the spinner is still
                    // showing when the caller reacts.
                    onActivated(LicenseAccess(isActive = true, expiresAtMillis = result.license.expiresAtMillis))
                    isChecking = false
                }
                is ActivationResult.Failure -> {
                    message = result.message
                    // Without a trial callback, the activation failure text simply stays on
                    // screen.
                    if (onTrialVerified != null) {
                        when (val trial = activationManager.checkTrialAccess()) {
                            is TrialResult.Success -> {
                                // A successful trial result whose access is not active calls
                                // nothing and leaves the activation failure text in place.
                                if (trial.access.isActive) onTrialVerified(trial.access)
                            }
                            is TrialResult.Failure -> {
                                // The trial failure text replaces the activation failure text.
                                message = trial.message
                            }
                        }
                    }
                    // Cleared only after the optional trial check, so the spinner covers both
                    // checks.
                    isChecking = false
                }
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Surface(shape = MaterialTheme.shapes.large, color = surfaceDark) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Text(
                        "Activer ZALDEBEX",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Clé appareil : ${identity.deviceKey}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Shows the latest result text, whether it came from activation or from the
                    // trial; it is hidden while null, including right after a new check starts.
                    message?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                    Button(
                        onClick = ::checkActivation,
                        enabled = !isChecking,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The spinner replaces the label for as long as a check is running.
                        if (isChecking) {
                            CircularProgressIndicator(
                                modifier = Modifier.height(20.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text("VÉRIFIER L’ACTIVATION")
                        }
                    }
                    // Offered only when the caller supplies a way to proceed without a license.
                    onContinue?.let { handleContinue ->
                        TextButton(onClick = handleContinue) {
                            Text("CONTINUER SANS ACTIVATION")
                        }
                    }
                    // Shown only when a back callback is supplied; tapping it invokes that
                    // callback.
                    onBack?.let { handleBack ->
                        TextButton(onClick = handleBack, content = ComposableSingletonsActivationScreenKt.`lambda$388484126`)
                    }
                }
            }
        }
    }
}
