/*
 * Drives MainViewModel on Robolectric with a real PlaylistDatabase and AppSettings, plus the panel
 * from PanelStandIn wherever the catalogue matters. Each test starts the view model's asynchronous
 * work, then calls waitUntil, which pumps the main looper until a condition holds, before
 * asserting on public state. The tests cover host rejection, login filling the live, film and
 * series groups, refresh, auto-login on a new view model, per-category now-programme maps, and
 * playback through a managed playlist's proxy.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.PlaylistDatabase
import app.zaldebex.player.utils.ManagedPlaylistCredentials
import app.zaldebex.player.utils.ManagedPlaylistResult
import app.zaldebex.player.utils.UpdateManager
import app.zaldebex.stubs.PanelStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One AppSettings per test instance is shared by every view model the test builds, so a flag
     * set here reaches a view model created later.
     */
    private val settings = AppSettings(app)

    init {
        // A fresh database for each test: the singleton may hold an earlier test's file.
        ReflectionHelpers.setStaticField(PlaylistDatabase::class.java, "INSTANCE", null)
    }

    /**
     * Each call builds a separate view model on the same database; a second call is how a restart
     * is reproduced.
     */
    private fun newViewModel() = MainViewModel(
        dao = PlaylistDatabase.getDatabase(app).playlistDao(),
        settings = settings,
        updateManager = UpdateManager(app),
        context = app,
    )

    private fun waitUntil(condition: () -> Boolean) {
        // Polls for up to 15 seconds, idling the main looper each round so posted work runs; once
        // the deadline passes, check throws with "timed out".
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun hostWithoutHttpIsRejected() {
        val vm = newViewModel()
        var result: Boolean? = null
        // An ftp scheme fails the host check, which is reported through both the callback and the
        // error text.
        vm.login("TEST", "ftp://panel.local", "demo", "demo") { result = it }
        waitUntil { result != null }
        assertFalse(result!!)
        assertEquals("Invalid Host URL", vm.error)
    }

    @Test
    fun loginRefreshAndAutoLoginFillTheCatalogue() {
        val panel = PanelStandIn()
        val host = panel.start()
        try {
            val vm = newViewModel()
            var result: Boolean? = null
            vm.login("demo", host, "demo", "demo") { result = it }
            waitUntil { vm.categories.isNotEmpty() && vm.vodCategories.isNotEmpty() && vm.seriesCategories.isNotEmpty() }
            assertTrue(result!!)
            // The panel serves four live groups, three film groups and two series groups.
            assertEquals(listOf(4, 3, 2), listOf(vm.categories.size, vm.vodCategories.size, vm.seriesCategories.size))

            val liveCategoryRequests = { panel.requestedPaths.count { "action=get_live_categories" in it } }
            val before = liveCategoryRequests()
            vm.refreshContent()
            // refreshContent sets isLoading before it returns. The wait then needs isLoading to
            // clear and a new get_live_categories request to appear, so cached data alone cannot
            // pass.
            assertTrue(vm.isLoading)
            waitUntil { !vm.isLoading && liveCategoryRequests() > before }
            assertEquals(4, vm.categories.size)

            runBlocking { settings.setAutoLogin(true) }
            // With auto-login on, a view model created afterwards logs in from stored data without
            // a login call, recovering the host and all four live groups.
            val restarted = newViewModel()
            waitUntil { !restarted.isAutoLoggingIn && restarted.seriesCategories.isNotEmpty() }
            assertEquals(host, restarted.host)
            assertEquals(4, restarted.categories.size)
        } finally {
            panel.stop()
        }
    }

    @Test
    fun focusedChannelsHaveTheirNowProgramme() {
        val panel = PanelStandIn()
        val host = panel.start()
        try {
            val vm = newViewModel()
            vm.login("demo", host, "demo", "demo")
            waitUntil { vm.currentPlaylistId.value != null && vm.categories.isNotEmpty() }
            vm.fetchStreams("10")
            // currentEpgMap holds only the channels of the category just fetched: group 10 gives
            // 101, 102 and 103, group 12 gives only 121, and returning to 10 must fill it again.
            waitUntil { vm.currentEpgMap.keys == setOf(101, 102, 103) }
            assertTrue(vm.decodeEpgText(vm.currentEpgMap[101]?.title).isNotBlank())
            vm.fetchStreams("12")
            waitUntil { vm.currentEpgMap.keys == setOf(121) }
            vm.fetchStreams("10")
            waitUntil { vm.currentEpgMap.keys == setOf(101, 102, 103) }
        } finally {
            panel.stop()
        }
    }

    @Test
    fun syncedManagedPlaylistPlaysThroughItsProxy() {
        val panel = PanelStandIn()
        val host = panel.start()
        try {
            val vm = newViewModel()
            val synced = ManagedPlaylistResult.Success(
                listOf(ManagedPlaylistCredentials("cloud-7", "Cloud", host, "demo", "demo", "https://relay.example/live", null, true)),
                emptyList(),
            )
            // playlistToActivate turns the synced result into a playlist row for "cloud-7"; the
            // row's proxy base URL is then passed on to login.
            val row = runBlocking { synced.playlistToActivate(vm, false, setOf("cloud-7")) }!!
            var result: Boolean? = null
            vm.login(row.name, row.host, row.user, row.pass, row.liveStreamProxyBaseUrl, row.managedPlaylistId) { result = it }
            waitUntil { result != null }
            assertTrue(result!!)
            // Live URLs for this playlist are built from the proxy base plus "/101.ts", not from
            // the panel host.
            assertEquals("https://relay.example/live/101.ts", vm.liveUrlFor(101))
        } finally {
            panel.stop()
        }
    }
}
