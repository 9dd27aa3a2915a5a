package app.zaldebex.player.utils

import android.content.Context
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The managed connection granted to this device; config is WireGuard INI text.
 */
data class VpnPolicy(
    val authorized: Boolean,
    val active: Boolean,
    val config: String?
)

/**
 * Asks the licensing server for this device's VPN policy. A refusal (403) is a policy that
 * authorizes nothing; other failures throw, so the caller polls again.
 */
fun fetchVpnPolicy(context: Context): VpnPolicy {
    val gson = Gson()
    val requestBody = gson
        .toJson(mapOf("device_id" to readActivationDeviceId(context), "edition" to "tv"))
        .toRequestBody("application/json; charset=utf-8".toMediaType())
    val request = Request.Builder()
        .url("https://api.licensing.example/v1/vpn-policy")
        .post(requestBody)
        .build()
    val client = OkHttpClient.Builder().withLegacyZaldebexTrust(context)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    client.newCall(request).execute().use { response ->
        if (response.code == 403) return VpnPolicy(authorized = false, active = false, config = null)
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        return gson.fromJson(response.body?.string().orEmpty(), VpnPolicy::class.java)
            ?: throw IOException("Réponse de politique VPN invalide.")
    }
}
