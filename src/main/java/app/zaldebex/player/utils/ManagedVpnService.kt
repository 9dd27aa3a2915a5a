/*
 * Runs as a foreground service that, every 15 seconds on an IO coroutine, fetches a VPN policy and
 * reconciles one WireGuard tunnel with it through a lazily created GoBackend. An inactive policy
 * takes the tunnel down. An active policy is applied when its config changed or the tunnel is not
 * up: it is re-parsed with this package injected as IncludedApplications and then brought up.
 * Losing authorization or VPN consent stops the tunnel and the service. The companion flag
 * running, set in onCreate and cleared in onDestroy, lets the loop detect a teardown that raced
 * with bringing the tunnel up.
 */
package app.zaldebex.player.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.zaldebex.player.MainActivity
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that polls the VPN policy every 15 seconds and brings a
 * WireGuard tunnel, limited to this app, up or down accordingly.
 */
class ManagedVpnService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var backend: GoBackend? = null
    /**
     * Raw policy text as last applied successfully, before IncludedApplications is injected, so it
     * can be compared directly with the next poll's policy.config.
     */
    private var currentConfig: String? = null
    private val tunnel = object : Tunnel {
        override fun getName(): String = "ZALDEBEX"
        override fun onStateChange(newState: Tunnel.State) = Unit
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(
                "managed_connection", "Connexion ZALDEBEX", NotificationManager.IMPORTANCE_LOW,
            ))
        }
        val pending = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        startForeground(
            7301,
            NotificationCompat.Builder(this, "managed_connection")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("ZALDEBEX")
                .setContentText("Connexion gérée par votre administrateur")
                .setContentIntent(pending)
                .setOngoing(true)
                .setSilent(true)
                .build(),
        )
        scope.launch {
            while (true) {
                try {
                    val policy = fetchVpnPolicy(applicationContext)
                    // VpnService.prepare returns a non-null intent when user consent is missing,
                    // and the service cannot obtain that consent itself, so it shuts down.
                    if (!policy.authorized || VpnService.prepare(this@ManagedVpnService) != null) {
                        stopTunnel()
                        stopSelf()
                        break
                    }
                    if (!policy.active) {
                        stopTunnel()
                    } else if (policy.config != null &&
                        (policy.config != currentConfig || backend?.getState(tunnel) != Tunnel.State.UP)
                    ) {
                        // Restrict the tunnel to this app's own traffic.
                        val contained = policy.config.replace(
                            "[Interface]",
                            "[Interface]\nIncludedApplications = $packageName",
                        )
                        val config = Config.parse(ByteArrayInputStream(contained.toByteArray()))
                        // The backend is created on the first bring-up and cached in the field.
                        // The local name shadows that field for the rest of this block.
                        val backend = backend ?: GoBackend(applicationContext).also { backend = it }
                        backend.setState(tunnel, Tunnel.State.UP, config)
                        // If onDestroy ran while setState was in progress, the tunnel just raised
                        // would outlive the service, so it is lowered here.
                        if (!running) {
                            backend.setState(tunnel, Tunnel.State.DOWN, null)
                            break
                        }
                        // Recorded only after a successful bring-up, so an exception thrown
                        // earlier leaves the old value and the next poll retries.
                        currentConfig = policy.config
                    }
                } catch (_: Exception) {
                    // Keep polling after a failed attempt.
                }
                delay(15_000)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY has the system recreate the service after it is killed, which runs onCreate
        // again and restarts polling.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared before cancelling, so an iteration that is still raising the tunnel sees it at
        // the check after setState.
        running = false
        scope.cancel()
        // A backend failure during teardown must not prevent super.onDestroy from running.
        runCatching {
            stopTunnel()
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun stopTunnel() {
        backend?.let { activeBackend ->
            if (activeBackend.getState(tunnel) == Tunnel.State.UP) activeBackend.setState(tunnel, Tunnel.State.DOWN, null)
        }
        // Reset even when no backend exists, so the next active policy is always treated as a
        // change and applied.
        currentConfig = null
    }

    companion object {
        /**
         * Written on the main thread and read from the IO coroutine.
         */
        @Volatile
        var running: Boolean = false
            private set
    }
}
