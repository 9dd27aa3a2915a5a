/*
 * Checks a remote endpoint for a newer build of this app, downloads the APK into the cache
 * directory while hashing it, and hands it to the system installer. The endpoint edition is chosen
 * from the package name. checkForUpdates returns a release only when it is newer than the
 * installed version and carries a well-formed SHA-256. downloadAndInstall then streams the APK,
 * compares its digest with that value, and calls installApk on the main thread. Progress and
 * French error messages go out through two StateFlows for the UI to collect, so checkForUpdates
 * must run first to supply the release.
 */
package app.zaldebex.player.utils

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateManager(private val context: Context) {
    private val client = OkHttpClient.Builder()
        .withLegacyZaldebexTrust(context.applicationContext)
        .build()
    private val gson = Gson()
    /**
     * Any package name not listed here falls back to the "tv" edition.
     */
    private val updateEdition: String =
        when (context.packageName) {
            "app.zaldebex.tv7" -> "tv7"
            "app.zaldebex.mob" -> "mobile"
            "app.zaldebex.legacy5" -> "legacy5"
            "app.zaldebex.tv5" -> "tv5"
            else -> "tv"
        }

    private val updateApiUrl = "https://api.updates.example/v1/app-update?edition=$updateEdition"

    /**
     * Neither URL names a version, so the APK served may differ from the checked release; only the
     * digest comparison in downloadAndInstall ties the two together.
     */
    private val updateApkUrl = "https://api.updates.example/v1/app-update/apk?edition=$updateEdition"

    /**
     * Null means no download is running; otherwise it is a percentage from 0 to 100. It stays at 0
     * when the server sends no content length.
     */
    private val _downloadProgress = MutableStateFlow<Int?>(null)
    val downloadProgress: StateFlow<Int?> = _downloadProgress

    /**
     * Holds a user-facing message, or null when there is nothing to show.
     */
    private val _updateError = MutableStateFlow<String?>(null)
    val updateError: StateFlow<String?> = _updateError

    /**
     * Returns null on 204, any non-2xx status, an empty body, a release no newer than the
     * installed one, a malformed hash, or any exception.
     */
    suspend fun checkForUpdates(): ZaldebexRelease? =
        withContext(Dispatchers.IO) {
            try {
                val request =
                    Request.Builder()
                        .url(updateApiUrl)
                        .header("Accept", "application/json")
                        .header("User-Agent", "ZaldeBex-Android")
                        .build()
                client.newCall(request).execute().use { response ->
                    if (response.code == 204 || !response.isSuccessful) return@withContext null
                    val body = response.body?.string() ?: return@withContext null
                    val release = gson.fromJson(body, ZaldebexRelease::class.java)
                    // If currentVersionCode failed it returns Long.MAX_VALUE, so every release
                    // compares as older and no update is offered.
                    if (
                        release == null ||
                        release.versionCode <= currentVersionCode() ||
                        !release.sha256.matches(Regex("[0-9a-fA-F]{64}"))
                    ) {
                        return@withContext null
                    }
                    release
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

    private fun currentVersionCode(): Long =
        try {
            val packageManager = context.packageManager
            val packageInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.PackageInfoFlags.of(0),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getPackageInfo(context.packageName, 0)
                }
            // longVersionCode is read from P onwards; older releases only expose the int
            // versionCode, which is widened here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (_: Exception) {
            Long.MAX_VALUE
        }

    suspend fun downloadAndInstall(release: ZaldebexRelease) =
        withContext(Dispatchers.IO) {
            // Tells the catch block whether the failure came from installing rather than
            // downloading, so it can pick the right message.
            var downloadCompleted = false
            try {
                _updateError.value = null
                _downloadProgress.value = 0
                val request =
                    Request.Builder()
                        .url(updateApkUrl)
                        .header("Accept", "application/octet-stream")
                        .header("User-Agent", "ZaldeBex-Android")
                        .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        _updateError.value =
                            "Téléchargement impossible (erreur ${response.code})."
                        return@use
                    }
                    val body = response.body
                    if (body == null) {
                        _updateError.value = "Le fichier de mise à jour est vide."
                        return@use
                    }
                    // contentLength is -1 when the server does not declare a length, which
                    // disables percentage updates below.
                    val totalBytes = body.contentLength()
                    val file = updateApkFile()
                    val digest = MessageDigest.getInstance("SHA-256")
                    // Removes any APK left by an earlier attempt before writing the new one.
                    if (file.exists()) file.delete()
                    body.byteStream().use { input ->
                        FileOutputStream(file).use { output ->
                            val buffer = ByteArray(8192)
                            var downloaded = 0L
                            var chunk = input.read(buffer)
                            while (chunk != -1) {
                                output.write(buffer, 0, chunk)
                                // Hashing each chunk as it is written avoids reading the file a
                                // second time for verification.
                                digest.update(buffer, 0, chunk)
                                downloaded += chunk
                                if (totalBytes > 0) {
                                    // Multiplying before dividing keeps precision in Long
                                    // arithmetic. For example, 2,500,000 of 10,000,000 bytes gives
                                    // 250,000,000 / 10,000,000 = 25.
                                    _downloadProgress.value = ((downloaded * 100) / totalBytes).toInt()
                                }
                                chunk = input.read(buffer)
                            }
                        }
                    }

                    if (!file.exists() || file.length() == 0L) {
                        _updateError.value = "Le téléchargement de l'APK a échoué."
                        return@use
                    }

                    // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64
                    // characters. The comparison ignores case because the release hash may use
                    // uppercase.
                    val digestHex = digest.digest().joinToString("") { "%02x".format(it) }
                    if (!digestHex.equals(release.sha256, ignoreCase = true)) {
                        // Deletes the file so an unverified APK is not left in the cache.
                        file.delete()
                        _updateError.value = "L’intégrité de la mise à jour n’a pas pu être vérifiée."
                        return@use
                    }
                    downloadCompleted = true
                    // Progress is cleared before installation starts, because installation happens
                    // in another activity.
                    _downloadProgress.value = null
                    // Starting activities happens on the main thread. Any exception thrown here is
                    // reported with the install message, since downloadCompleted is already true.
                    withContext(Dispatchers.Main) { installApk(file) }
                }
                // Each failed check above leaves through return@use; its progress is cleared too.
                if (!downloadCompleted) _downloadProgress.value = null
            } catch (e: Exception) {
                _downloadProgress.value = null
                // Falls back to the exception's class name when the message is null or blank.
                val errorDetail = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
                _updateError.value =
                    if (downloadCompleted) {
                        "Impossible d'installer la mise à jour : $errorDetail"
                    } else {
                        "Impossible de télécharger la mise à jour : $errorDetail"
                    }
            }
        }

    fun clearUpdateError() {
        _updateError.value = null
    }

    /**
     * The fixed name means each download replaces the previous one.
     */
    private fun updateApkFile(): File = File(context.cacheDir, "update.apk")

    private fun installLegacyApk(file: File) {
        // Installs through a world-readable file:// URI instead of a FileProvider URI.
        file.parentFile?.let { directory ->
            directory.setReadable(true, false)
            directory.setExecutable(true, false)
        }
        file.setReadable(true, false)

        val apkUri = Uri.fromFile(file)
        val install = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val installResolves = context.packageManager
            .queryIntentActivities(
                install,
                PackageManager.MATCH_DEFAULT_ONLY,
            )
            .isNotEmpty()
        if (!installResolves) {
            install.action = Intent.ACTION_VIEW
        }
        context.startActivity(install)
    }

    private fun installApk(file: File) {
        // From O onwards, installing requires the user's per-app permission. Without it, the
        // settings page opens and the method stops, so the user has to start the download again
        // afterwards.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            _updateError.value =
                "Autorisez cette application à installer des mises à jour, puis relancez le téléchargement."
            val permission =
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(permission)
            return
        }

        // getUriForFile throws if no FileProvider with this authority covers the cache directory.
        // downloadAndInstall's catch block reports that as an install error.
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            file,
        )
        val install = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            // The ClipData entry lets the read grant in the flags travel with the intent to
            // whichever activity receives it.
            setClipData(ClipData.newRawUri("Mise à jour ZALDEBEX", apkUri))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val resolvedInstallers = context.packageManager
            .queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY)
        // Each installer that can handle the intent also gets an explicit read grant on the
        // content URI.
        resolvedInstallers.forEach { installer ->
            context.grantUriPermission(
                installer.activityInfo.packageName,
                apkUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        // If nothing resolves ACTION_INSTALL_PACKAGE, the intent falls back to ACTION_VIEW.
        // startActivity throws if that is not handled either, and the caller's catch reports it.
        if (resolvedInstallers.isEmpty()) {
            install.action = Intent.ACTION_VIEW
        }

        context.startActivity(install)
    }

    companion object {
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
