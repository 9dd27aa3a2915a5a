/*
 * Stores the given series info, or null, on the view model.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.SeriesInfo

internal fun MainViewModel.applySeriesInfo(info: SeriesInfo?) {
    seriesInfo = info
}
