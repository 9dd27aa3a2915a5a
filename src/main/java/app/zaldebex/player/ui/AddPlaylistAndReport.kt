package app.zaldebex.player.ui

/**
 * Validates a user-supplied playlist form and saves it through the model.
 *
 * The host must start with "http" and username and password must not be
 * blank; otherwise an error is set on the model. The caller's `onResult` is
 * invoked with whether the playlist was saved.
 */
suspend fun addPlaylistAndReport(
    model: MainViewModel,
    host: String,
    username: String,
    password: String,
    nameInput: String,
    onResult: (Boolean) -> Unit
) {
    // Only the trimmed host is checked for the "http" prefix, so "https" also passes; a blank
    // username or password is rejected.
    if (host.trim().startsWith("http") && username.isNotBlank() && password.isNotBlank()) {
        // A blank name becomes "PLAYLIST"; every name is stored upper-cased, so "news " becomes
        // "NEWS".
        val name = nameInput.trim().ifBlank { "PLAYLIST" }.uppercase()
        // A null id means nothing was saved, so the result reports false.
        val id = model.savePlaylist(
            name = name,
            host = host.trim(),
            username = username.trim(),
            password = password.trim(),
            makeActive = false
        )
        if (id != null) {
            onResult(true)
        } else {
            onResult(false)
        }
    } else {
        // Every validation failure reports the host error, even when the username or password is
        // the blank field.
        model.setError("Invalid Host URL")
        onResult(false)
    }
}
