/*
 * Release descriptor mapped by Gson from JSON fields: version code, version name and a SHA-256
 * string.
 */
package app.zaldebex.player.utils

import com.google.gson.annotations.SerializedName

data class ZaldebexRelease(
    @SerializedName("version_code") val versionCode: Long,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("sha256") val sha256: String
)
