/*
 * A Gson type token describing Map<String, Int> for JSON deserialization.
 */
package app.zaldebex.player.data.local

import com.google.gson.reflect.TypeToken

class LiveCategoryUsageType : TypeToken<Map<String, Int>>()
