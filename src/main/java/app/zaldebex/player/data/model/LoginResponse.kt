/*
 * Gson model of the login reply, keeping only the account expiry string and the server timezone,
 * each nullable.
 */
package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("user_info") val userInfo: UserInfo?,
    @SerializedName("server_info") val serverInfo: ServerInfo?
)

data class UserInfo(
    @SerializedName("exp_date") val expDate: String?
)

data class ServerInfo(
    val timezone: String?
)
