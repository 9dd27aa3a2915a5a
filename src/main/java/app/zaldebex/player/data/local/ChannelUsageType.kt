/*
 * A Gson type token for Map<String, Int>, used to deserialize JSON maps.
 */
package app.zaldebex.player.data.local

import com.google.gson.reflect.TypeToken

class ChannelUsageType : TypeToken<Map<String, Int>>()
