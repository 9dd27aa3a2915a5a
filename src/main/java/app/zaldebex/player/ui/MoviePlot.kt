/*
 * Fetches a VOD item's plot using the model's stored credentials, or null if absent.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.repository.XtreamRepository

suspend fun moviePlot(model: MainViewModel, repository: XtreamRepository, id: Int): String? {
    return repository.getVodInfo(model.username, model.password, id)?.info?.plot
}
