/*
 * Binds one watch-history item to the resume callback, so invoking it forwards that item.
 */
package app.zaldebex.player.ui.main

import app.zaldebex.player.data.local.WatchHistoryItem

internal class ResumeClickAction(
    private val onResumeClick: (WatchHistoryItem) -> Unit,
    private val item: WatchHistoryItem,
) : () -> Unit {
    override fun invoke() = onResumeClick(item)
}
