package app.zaldebex.player.network

import app.zaldebex.player.data.local.DnsSettings
import java.net.InetAddress
import okhttp3.Dns

/**
 * Resolver DNS da app. Por ora delega ao resolver do próprio aparelho.
 */
class AppDns(private val dnsSettings: DnsSettings) : Dns {
    /**
     * Every lookup goes to the device resolver; its UnknownHostException reaches OkHttp unchanged.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        return Dns.SYSTEM.lookup(hostname)
    }
}
