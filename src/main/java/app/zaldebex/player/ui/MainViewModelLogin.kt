/*
 * Runs the login with the given playlist details and passes its Boolean result to a callback.
 */
package app.zaldebex.player.ui

suspend fun MainViewModel.loginAndReport(
    onResult: (Boolean) -> Unit,
    model: MainViewModel,
    name: String,
    host: String,
    user: String,
    pass: String,
    liveProxyBaseUrl: String,
    managedPlaylistId: String
) {
    // If loginInternal throws, onResult is never called and the exception propagates to the
    // caller.
    onResult(model.loginInternal(name, host, user, pass, liveProxyBaseUrl, managedPlaylistId))
}
