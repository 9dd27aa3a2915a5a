/*
 * Checks two AppSettings flows on the Robolectric application: the live stream format preference
 * and the per-group usage counts. Each flow is read once through first() after the writes.
 */
package app.zaldebex.player.data

import app.zaldebex.player.data.local.AppSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    @Test
    fun liveStreamFormatDefaultsToHlsAndKeepsWhatIsSet() = runBlocking {
        val settings = AppSettings(RuntimeEnvironment.getApplication())
        // Before any format is written, the flow reports HLS; after TS is written, the same flow
        // must return TS.
        assertEquals(AppSettings.LIVE_FORMAT_HLS, settings.liveStreamFormat.first())
        settings.setLiveStreamFormat(AppSettings.LIVE_FORMAT_TS)
        assertEquals(AppSettings.LIVE_FORMAT_TS, settings.liveStreamFormat.first())
    }

    @Test
    fun aNewGroupBuildsUpItsUsageWhenSixteenOthersAreCounted() = runBlocking {
        val settings = AppSettings(RuntimeEnvironment.getApplication())
        // Sixteen groups get two recordings each, then a seventeenth group gets three. The map
        // still holds sixteen entries, so one group gives way while "99" keeps its full count of
        // 3.
        repeat(2) { (1..16).forEach { settings.recordLiveCategoryUsage("$it", 7) } }
        repeat(3) { settings.recordLiveCategoryUsage("99", 7) }
        val usage = settings.liveCategoryUsage.first()
        assertEquals(3, usage["99"])
        assertEquals(16, usage.size)
    }
}
