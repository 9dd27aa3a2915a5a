/*
 * A Gson type token for Map<String, Int>, used to parse live category usage counts.
 */
package app.zaldebex.player.data.local

import com.google.gson.reflect.TypeToken

class LiveCategoryCurrentType : TypeToken<Map<String, Int>>()
