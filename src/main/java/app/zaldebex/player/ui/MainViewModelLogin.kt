package app.zaldebex.player.ui

suspend fun MainViewModel.mainViewModelLogin(
    onResult: (Boolean) -> Unit,
    model: MainViewModel,
    name: String,
    h: String,
    u: String,
    p: String,
    liveProxyBaseUrl: String,
    managedPlaylistId: String
) {
    // The login result is passed straight to the callback, which is called once after
    // loginInternal finishes.
    onResult(model.loginInternal(name, h, u, p, liveProxyBaseUrl, managedPlaylistId))
}
