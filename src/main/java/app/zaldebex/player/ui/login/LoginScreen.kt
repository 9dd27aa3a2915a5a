/*
 * Login form for an Xtream account. It keeps name, host, user and password in remembered Compose
 * state. The submit button is enabled only once the host looks like an HTTP URL and user and
 * password are filled in, and it passes all four trimmed values to onLogin. A second button opens
 * playlist management without checking the form.
 */
package app.zaldebex.player.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.zaldebex.player.ui.theme.surfaceDark

@Composable
fun LoginScreen(
    onLogin: (String, String, String, String) -> Unit,
    onOpenPlaylists: () -> Unit,
) {
    // Plain remember, not rememberSaveable, so typed values are lost if the activity is recreated,
    // e.g. on a configuration change.
    var name by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Recomputed on every recomposition. The trimmed host only has to begin with "http", so an
    // https address passes, and so does one with spaces around it once trimmed, while an ftp
    // address does not. The name is optional.
    val canSubmit = host.trim().startsWith("http") && user.isNotBlank() && password.isNotBlank()

    // The outer column centres the fixed 420 dp card on the screen.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Surface(shape = MaterialTheme.shapes.large, color = surfaceDark) {
                Column(
                    modifier = Modifier.width(420.dp).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("Connexion Xtream", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    // The name field is not part of canSubmit, so a blank name reaches onLogin as
                    // an empty string.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("NOM") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The URI keyboard type only changes the on-screen keyboard; the value itself
                    // is checked by canSubmit.
                    OutlinedTextField(
                        value = host,
                        onValueChange = { host = it },
                        label = { Text("URL HOST") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = user,
                        onValueChange = { user = it },
                        label = { Text("UTILISATEUR") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Masked on screen and given a password keyboard; the state still holds the
                    // plain text.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("MOT DE PASSE") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Every value is trimmed here, the password included, so leading or trailing
                    // spaces in it never reach onLogin.
                    Button(
                        onClick = { onLogin(name.trim(), host.trim(), user.trim(), password.trim()) },
                        enabled = canSubmit,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("SE CONNECTER")
                    }
                    // Always enabled, whatever the form holds.
                    TextButton(onClick = onOpenPlaylists) {
                        Text("GÉRER LES PLAYLISTS")
                    }
                }
            }
        }
    }
}
