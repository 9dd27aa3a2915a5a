/*
 * Talks to a licensing server over HTTP to check whether this device is activated, whether it has
 * trial access, and which managed playlist credentials it may use, and keeps the activation result
 * in local settings. Each network method switches to Dispatchers.IO and posts a JSON body holding
 * the device id. It parses the JSON reply with Gson and returns a result type carrying either data
 * or a French user-facing message. A successful activation check stores the license, which
 * currentLicense and currentAccess read back later. Thrown exceptions are turned into messages by
 * walking their cause chain.
 */
package app.zaldebex.player.utils

import android.content.Context
import app.zaldebex.player.data.local.ActivationLicense
import app.zaldebex.player.data.local.AppSettings
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ActivationManager(context: Context) {
    private val appContext = context.applicationContext
    private val settings = AppSettings(appContext)
    private val gson = Gson()
    /**
     * One client serves all three requests. A connect beyond 15 seconds or a read beyond 20
     * seconds raises SocketTimeoutException, which the catch blocks map to the timeout message.
     */
    private val httpClient = OkHttpClient.Builder().withLegacyZaldebexTrust(
            appContext
        )
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

    /**
     * Takes only the first value the stored flow emits, and returns null when no license is saved.
     */
    suspend fun currentLicense(): ActivationLicense? = settings.activationLicense.first()

    /**
     * Access is active only when the expiry is strictly after nowMillis. For example, with an
     * expiry of 1000 and a nowMillis of 1000, the access is inactive.
     */
    suspend fun currentAccess(nowMillis: Long = System.currentTimeMillis()): LicenseAccess {
        val license = currentLicense()
        return LicenseAccess(
            isActive = license != null && license.expiresAtMillis > nowMillis,
            expiresAtMillis = license?.expiresAtMillis
        )
    }

    /**
     * The URL is normalized before anything else, so the request path and the stored serverUrl
     * share one form.
     */
    suspend fun checkActivation(serverUrl: String): ActivationResult = withContext(Dispatchers.IO) {
        val normalizedServer = normalizeServerUrl(serverUrl)
            ?: return@withContext ActivationResult.Failure("Adresse du serveur d’activation invalide.")

        try {
            val requestBody = gson.toJson(mapOf("device_id" to readActivationDeviceId(appContext)))
                .toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url("${normalizedServer}v1/license/status")
                .post(requestBody)
                .build()

            // The use block closes the response on every exit, including the early returns inside
            // it.
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // The error body may be empty or may not be JSON. Either case yields a null
                    // code, which falls through to the generic refusal message.
                    val errorCode = runCatching {
                        gson.fromJson(body, ActivationError::class.java)
                    }.getOrNull()?.error
                    // Only these three codes on a 403 count as a server denial. Other errors, such
                    // as rate_limited, leave the local license in place.
                    if (
                        response.code == 403 &&
                        errorCode in setOf(
                            "device_not_activated",
                            "device_revoked",
                            "license_expired"
                        )
                    ) {
                        // The server no longer grants access to this device: drop the local license and trial.
                        settings.clearActivationLicense()
                        // An expiry of 0L is the same value that checkTrialAccess writes for an
                        // inactive trial.
                        saveServerTrialAccess(appContext, 0L)
                        return@withContext ActivationResult.Failure(
                            activationErrorMessage(errorCode),
                            deniedByServer = true
                        )
                    }
                    // This failure carries no deniedByServer flag, and nothing stored is changed.
                    return@withContext ActivationResult.Failure(activationErrorMessage(errorCode))
                }

                // Gson fills fields by reflection, so a reply missing expires_at leaves expiresAt
                // null despite its type. Instant.parse then throws inside runCatching, and the
                // method reports an invalid date.
                val parsed = gson.fromJson(body, ActivationResponse::class.java)
                    ?: return@withContext ActivationResult.Failure("Réponse d’activation invalide.")
                // The date must be an ISO-8601 instant, such as "2030-01-01T00:00:00Z", which is
                // converted to epoch milliseconds.
                val expiresAtMillis = runCatching { Instant.parse(parsed.expiresAt).toEpochMilli() }.getOrNull()
                    ?: return@withContext ActivationResult.Failure("Date d’expiration invalide.")

                // This check uses the real clock. An expiry equal to now is treated as expired,
                // which matches currentAccess.
                if (expiresAtMillis <= System.currentTimeMillis()) {
                    return@withContext ActivationResult.Failure("Cette licence est déjà expirée.")
                }

                val license = ActivationLicense(expiresAtMillis, normalizedServer)
                settings.saveActivationLicense(license.expiresAtMillis, license.serverUrl)
                ActivationResult.Success(license)
            }
        } catch (error: Exception) {
            // Malformed JSON in a successful reply also lands here and usually gets the final
            // generic message.
            ActivationResult.Failure(connectionErrorMessage(error))
        }
    }

    /**
     * The trial check ignores the activation server URL. Any non-2xx status gives one fixed
     * message, and no error code is read.
     */
    suspend fun checkTrialAccess(): TrialResult = withContext(Dispatchers.IO) {
        try {
            val requestBody = gson
                .toJson(mapOf("device_id" to readActivationDeviceId(appContext)))
                .toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url("https://api.licensing.example/v1/trial/status")
                .post(requestBody)
                .build()

            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext TrialResult.Failure("Impossible de vérifier la période d’essai.")
                }

                val parsed = gson.fromJson(body, TrialResponse::class.java)
                    ?: return@withContext TrialResult.Failure("Réponse d’essai invalide.")
                val expiresAtMillis = runCatching { Instant.parse(parsed.expiresAt).toEpochMilli() }.getOrNull()
                    ?: return@withContext TrialResult.Failure("Date d’essai invalide.")

                // An inactive trial is saved as 0L even when the server sends a date, so an older
                // expiry is overwritten. The date must still parse first, or nothing is saved.
                val access = saveServerTrialAccess(
                    appContext,
                    expiresAtMillis = if (parsed.active) expiresAtMillis else 0L
                )
                TrialResult.Success(access)
            }
        } catch (error: Exception) {
            TrialResult.Failure(connectionErrorMessage(error))
        }
    }

    suspend fun downloadManagedPlaylists(pin: String? = null): ManagedPlaylistResult = withContext(Dispatchers.IO) {
        // The PIN is optional. When given, it must be exactly six digits, so "12345" or "12a456"
        // is rejected before any request is made.
        if (pin != null && !pin.matches(Regex("[0-9]{6}"))) {
            return@withContext ManagedPlaylistResult.Failure("Le code PIN doit contenir 6 chiffres.")
        }

        try {
            // The map is mutable so the PIN key can be added only when a PIN is present.
            val payload = mutableMapOf(
                "device_id" to readActivationDeviceId(appContext),
                "edition" to "tv"
            )
            if (pin != null) payload["pin"] = pin

            val requestBody = gson
                .toJson(payload)
                .toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url("https://api.licensing.example/v1/managed-playlists")
                .post(requestBody)
                .build()

            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val errorCode = runCatching {
                        gson.fromJson(body, ActivationError::class.java)
                    }.getOrNull()?.error
                    // Error codes are mapped to messages whatever the HTTP status. Unknown or
                    // missing codes get the generic sync message.
                    val message = when (errorCode) {
                        "invalid_pin" -> "Code PIN incorrect."
                        "rate_limited" -> "Trop de tentatives. Réessayez dans une minute."
                        "device_not_activated" -> "Cet appareil n’est pas activé."
                        else -> "Impossible de synchroniser les playlists."
                    }
                    return@withContext ManagedPlaylistResult.Failure(message)
                }

                val parsed = gson.fromJson(body, ManagedPlaylistsResponse::class.java)
                    ?: return@withContext ManagedPlaylistResult.Failure("Réponse de playlists invalide.")
                // Missing lists become empty lists. A missing or unparsable playlist expiry
                // becomes null instead of failing the whole response.
                ManagedPlaylistResult.Success(
                    playlists = parsed.playlists.orEmpty().map { managed ->
                        ManagedPlaylistCredentials(
                            id = managed.id,
                            name = managed.name,
                            host = managed.host,
                            username = managed.username,
                            password = managed.password,
                            liveStreamProxyBaseUrl = managed.liveStreamProxyBaseUrl,
                            expiresAtMillis = managed.expiresAt
                                ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() },
                            autoActivate = managed.autoActivate
                        )
                    },
                    lockedPlaylistIds = parsed.lockedPlaylistIds.orEmpty()
                )
            }
        } catch (error: Exception) {
            ManagedPlaylistResult.Failure(connectionErrorMessage(error))
        }
    }

    private fun normalizeServerUrl(value: String): String? {
        val trimmed = value.trim()
        if (!trimmed.startsWith("https://") && !trimmed.startsWith("http://")) return null
        return trimmed.trimEnd('/') + "/"
    }

    /**
     * rate_limited has its own message here, but it is not one of the codes that clears the
     * license.
     */
    private fun activationErrorMessage(errorCode: String?): String = when (errorCode) {
        "device_not_activated" -> "Cet appareil n’est pas encore activé sur le site."
        "device_revoked" -> "Cette licence a été désactivée par l’administrateur."
        "license_expired" -> "La licence de cet appareil a expiré."
        "rate_limited" -> "Trop de vérifications. Réessayez dans une minute."
        else -> "Activation refusée par le serveur."
    }

    /**
     * The checks run in a fixed priority over the whole cause chain. A chain containing both
     * SSLException and SocketTimeoutException is reported as a TLS problem, and
     * UnknownHostException wins over both.
     */
    private fun connectionErrorMessage(error: Exception): String {
        val causeChain = generateSequence<Throwable>(error) { it.cause }.toList()
        val isUnknownHost = causeChain.any { it is UnknownHostException }
        if (isUnknownHost) return "Connexion Internet ou DNS indisponible. Essayez un autre réseau."

        val isTls = causeChain.any { it is SSLException }
        if (isTls) return "La connexion sécurisée est refusée. Vérifiez date, heure et réseau."

        val isTimeout = causeChain.any { it is SocketTimeoutException }
        if (isTimeout) return "Le serveur ne répond pas à temps. Réessayez sur un autre réseau."

        val isConnect = causeChain.any { it is ConnectException }
        if (isConnect) return "La connexion est bloquée par le réseau. Essayez le Wi-Fi ou les données mobiles."

        return "La vérification a échoué. Vérifiez votre connexion Internet."
    }

    /**
     * These classes map snake_case JSON fields through SerializedName. Because Gson fills them
     * reflectively, non-null Kotlin types can still hold null when a field is absent.
     */
    private data class ActivationResponse(
        @SerializedName("expires_at") val expiresAt: String
    )

    private data class TrialResponse(
        val active: Boolean,
        @SerializedName("expires_at") val expiresAt: String
    )

    private data class ActivationError(
        val error: String?
    )

    private data class ManagedPlaylistsResponse(
        val playlists: List<ManagedPlaylistResponse>?,
        @SerializedName("locked_playlist_ids") val lockedPlaylistIds: List<String>?
    )

    /**
     * If auto_activate is absent, the primitive Boolean field keeps its default of false.
     */
    private data class ManagedPlaylistResponse(
        val id: String,
        val name: String,
        val host: String,
        val username: String,
        val password: String,
        @SerializedName("auto_activate") val autoActivate: Boolean,
        @SerializedName("live_stream_proxy_base_url") val liveStreamProxyBaseUrl: String?,
        @SerializedName("expires_at") val expiresAt: String?
    )
}
