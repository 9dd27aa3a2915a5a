package app.zaldebex.player.utils

import android.content.Context
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.PlaylistDatabase
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.waitUntil
import app.zaldebex.stubs.MakerServersStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ActivationManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val servers = MakerServersStandIn()

    @Before
    fun setUp() {
        servers.start()
    }

    @After
    fun tearDown() = servers.stop()

    @Test
    fun refusedActivationClearsTheStoredLicenceAndTrial() = runBlocking {
        // A day ahead, so the saved licence and trial would still read as active if the refusal
        // had not cleared them.
        val later = System.currentTimeMillis() + 86_400_000L
        AppSettings(context).saveActivationLicense(later, "https://license-server.example/")
        saveServerTrialAccess(context, later)
        val manager = ActivationManager(context)
        val result = manager.checkActivation("https://license-server.example")
        assertEquals(ActivationResult.Failure("Cet appareil n’est pas encore activé sur le site.", deniedByServer = true), result)
        assertFalse(manager.currentAccess().isActive)
        assertFalse(readTrialAccess(context).isActive)
        assertEquals(listOf("POST license-server.example /v1/license/status"), servers.requestedPaths)
    }

    @Test
    fun refusedTrialGivesNoTrial() = runBlocking {
        val result = ActivationManager(context).checkTrialAccess()
        assertEquals(TrialResult.Failure("Impossible de vérifier la période d’essai."), result)
        assertFalse(readTrialAccess(context).isActive)
        assertEquals(listOf("POST api.licensing.example /v1/trial/status"), servers.requestedPaths)
    }

    @Test
    fun refusedManagedPlaylistSyncGivesNoPlaylists() = runBlocking {
        val result = ActivationManager(context).downloadManagedPlaylists("123456")
        assertEquals(ManagedPlaylistResult.Failure("Cet appareil n’est pas activé."), result)
        assertEquals(listOf("POST api.licensing.example /v1/managed-playlists"), servers.requestedPaths)
    }

    /** The sync without a PIN that an activated device runs at start is refused, and locks nothing (J16). */
    @Test
    fun refusedStartSyncCountsNoLockedPlaylists() {
        // Nulls the static INSTANCE of PlaylistDatabase before getDatabase runs, since an earlier
        // test in the same JVM may have set it.
        ReflectionHelpers.setStaticField(PlaylistDatabase::class.java, "INSTANCE", null)
        val model = MainViewModel(PlaylistDatabase.getDatabase(context).playlistDao(), AppSettings(context), UpdateManager(context), context)
        var failure: String? = null
        model.syncManagedPlaylists(ActivationManager(context)) { failure = it }
        // The test waits for the callback rather than assuming it ran before syncManagedPlaylists
        // returned.
        waitUntil { failure != null }
        assertEquals("Cet appareil n’est pas activé.", failure)
        assertEquals(0, model.managedLockedPlaylistCount)
        assertTrue(servers.requestedPaths.toString(), "POST api.licensing.example /v1/managed-playlists" in servers.requestedPaths)
    }

    @Test
    fun managedVpnServiceStopsWithoutTunnelWhenThePolicyIsRefused() {
        // create() runs only onCreate, so the policy request and the stop happen without any start
        // command.
        val controller = Robolectric.buildService(ManagedVpnService::class.java).create()
        val service = shadowOf(controller.get())
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s, so a stop that comes after create() returns is still
        // seen.
        while (!service.isStoppedBySelf && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(service.isStoppedBySelf)
        assertEquals(listOf("POST api.licensing.example /v1/vpn-policy"), servers.requestedPaths)
        controller.destroy()
    }
}
