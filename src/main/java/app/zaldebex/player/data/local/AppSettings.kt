/*
 * Stores the app's preferences in one Preferences DataStore named "settings". Each setting is
 * exposed as a Flow that substitutes a default when its key is absent, and each has a suspend
 * setter that writes inside an edit transaction. Watch history, category recency, category usage
 * and channel usage are stored as Gson JSON strings. Their readers fall back to empty collections
 * when parsing fails, and their record and save methods do the whole read-modify-write inside a
 * single edit block, so DataStore runs overlapping updates one after another and no update is
 * lost. The keys and allowed values live in the companion object.
 */
package app.zaldebex.player.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared at top level, so every AppSettings instance, whatever Context it is given, goes through
 * this one delegate and the same "settings" file.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Top-level constant, so code outside the class can use the same default that
 * liveRecentGroupEnabled falls back to.
 */
const val LIVE_RECENT_GROUP_DEFAULT = true

class AppSettings(private val context: Context) {

    /**
     * Every flow in this class maps the full preferences snapshot, so it emits again when any key
     * in the store changes, even when its own value is unchanged.
     */
    val dnsProvider: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[DNS_KEY] ?: DNS_SYSTEM
    }

    /**
     * Emits null when the id was never saved and again after clearLastPlaylistId removes it.
     */
    val lastPlaylistId: Flow<Int?> = context.dataStore.data.map { prefs ->
        prefs[LAST_PLAYLIST_ID]
    }

    /**
     * Stays false until PLAYLIST_CHOICE_MADE_KEY is written.
     */
    val playlistChoiceMade: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[PLAYLIST_CHOICE_MADE_KEY] ?: false
    }

    val autoLogin: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[AUTO_LOGIN_KEY] ?: false
    }

    val networkBuffer: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[NETWORK_BUFFER_KEY] ?: BUFFER_MEDIUM
    }

    /** Live stream format: hls (default) or ts (MPEG-TS) */
    val liveStreamFormat: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[LIVE_FORMAT_KEY] ?: LIVE_FORMAT_HLS
    }

    val livePlayerListEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[LIVE_PLAYER_LIST_KEY] ?: true
    }

    val liveRecentGroupEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[LIVE_RECENT_GROUP_KEY] ?: LIVE_RECENT_GROUP_DEFAULT
    }

    /** 播放器核心：SYSTEM（系统原生，默认）/ ExoPlayer */
    val playerEngine: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[PLAYER_ENGINE_KEY] ?: DEFAULT_PLAYER_ENGINE
    }

    val checkUpdates: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[CHECK_UPDATES_KEY] ?: true
    }

    val preferredSubtitleLang: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[PREFERRED_SUBTITLE_KEY] ?: "none"
    }

    val watchHistory: Flow<List<WatchHistoryItem>> = context.dataStore.data.map { prefs ->
        try {
            // A missing key parses "[]" into an empty list. Gson returns null for a JSON null
            // literal, hence the elvis operator. Malformed JSON is caught and becomes an empty
            // list, so the flow never fails.
            Gson().fromJson<List<WatchHistoryItem>>(prefs[WATCH_HISTORY_KEY] ?: "[]", object : TypeToken<List<WatchHistoryItem>>() {}.type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    val showHomeBanner: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[SHOW_HOME_BANNER_KEY] ?: true
    }
    val showContinueWatching: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[SHOW_CONTINUE_WATCHING_KEY] ?: true
    }
    val showTopDocumentaries: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[SHOW_TOP_DOCUMENTARIES_KEY] ?: true
    }
    val showRecentMovies: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[SHOW_RECENT_MOVIES_KEY] ?: true
    }

    /** Live category recency: JSON map categoryId → last-used timestamp, for push-to-top sort */
    val liveCategoryRecency: Flow<Map<String, Long>> = context.dataStore.data.map { prefs ->
        try {
            // Keys are "playlistId:categoryId" as written by recordLiveCategoryUsage. A call
            // without playlistId produces keys such as "null:42", because a null Int? is rendered
            // as "null" in the template.
            val json = prefs[LIVE_CATEGORY_RECENCY_KEY] ?: "{}"
            Gson().fromJson<Map<String, Long>>(json, object : TypeToken<Map<String, Long>>() {}.type) ?: emptyMap()
        } catch (e: Exception) { emptyMap() }
    }

    val parentalControl: Flow<Boolean> = context.dataStore.data.map { it[PARENTAL_CONTROL_KEY] ?: false }
    val parentalPin: Flow<String>     = context.dataStore.data.map { it[PARENTAL_PIN_KEY] ?: "" }

    // ── 直播分类使用频次（全局，设备级）──────────────────────────
    // key = categoryId
    val liveCategoryUsage: Flow<Map<String, Int>> = context.dataStore.data.map { prefs ->
        try {
            val json = prefs[LIVE_CATEGORY_USAGE_KEY] ?: "{}"
            // Keys here are bare category ids, unlike the recency map, so counts are shared across
            // playlists.
            Gson().fromJson<Map<String, Int>>(json, object : TypeToken<Map<String, Int>>() {}.type) ?: emptyMap()
        } catch (e: Exception) { emptyMap() }
    }

    // ── 直播频道使用频次（全局）────
    // key = "playlistId:streamId"
    internal val channelUsageKey = stringPreferencesKey("live_channel_usage")
    /**
     * Keys are built by recordChannelUsage as "playlistId:streamId", for example "3:1001".
     * Unparseable JSON yields an empty map.
     */
    val channelUsage: Flow<Map<String, Int>> = context.dataStore.data.map { prefs ->
        try {
            val json = prefs[channelUsageKey] ?: "{}"
            Gson().fromJson<Map<String, Int>>(json, object : TypeToken<Map<String, Int>>() {}.type) ?: emptyMap()
        } catch (e: Exception) { emptyMap() }
    }
    suspend fun recordChannelUsage(playlistId: Int, streamId: Int) {
        // The read and the write happen in one edit transaction, so two quick calls for the same
        // channel both count instead of one overwriting the other.
        context.dataStore.edit { prefs ->
            val cur = runCatching {
                Gson().fromJson<Map<String, Int>>(
                    prefs[channelUsageKey] ?: "{}", object : TypeToken<Map<String, Int>>() {}.type
                ) ?: emptyMap()
            }.getOrDefault(emptyMap())
            // Copied into a mutable map because Gson's result is typed as a read-only Map.
            val mutable = cur.toMutableMap()
            val keyStr = "$playlistId:$streamId"
            // The count is widened to Long before adding, so a count already at Int.MAX_VALUE
            // stays there instead of wrapping negative. 2147483647 + 1 gives 2147483648L, which is
            // coerced back to 2147483647.
            mutable[keyStr] = ((mutable[keyStr] ?: 0).toLong() + 1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            prefs[channelUsageKey] = Gson().toJson(mutable)
        }
    }

    val liveOverlayTextScale: Flow<Float> = context.dataStore.data.map { prefs ->
        prefs[LIVE_OVERLAY_TEXT_SCALE_KEY] ?: 1f
    }

    // ── 卡密本地缓存：到期时间 + 激活服务器────
    val activationLicense: Flow<ActivationLicense?> = context.dataStore.data.map { prefs ->
        val exp = prefs[ACTIVATION_EXPIRES_AT_KEY] ?: return@map null
        // A license exists only when the expiry key is present. A missing URL alongside it becomes
        // an empty string rather than null.
        val url = prefs[ACTIVATION_SERVER_URL_KEY].orEmpty()
        ActivationLicense(expiresAtMillis = exp, serverUrl = url)
    }

    /**
     * The value is stored as given. liveStreamFormat returns it unchanged, with LIVE_FORMAT_HLS
     * applied only when the key is absent.
     */
    suspend fun setLiveStreamFormat(format: String) {
        context.dataStore.edit { prefs ->
            prefs[LIVE_FORMAT_KEY] = format
        }
    }

    suspend fun setLiveRecentGroupEnabled(enabled: Boolean) {
        context.dataStore.edit { it[LIVE_RECENT_GROUP_KEY] = enabled }
    }

    suspend fun setLivePlayerListEnabled(enabled: Boolean) {
        context.dataStore.edit { it[LIVE_PLAYER_LIST_KEY] = enabled }
    }

    suspend fun setDnsProvider(provider: String) {
        context.dataStore.edit { prefs -> prefs[DNS_KEY] = provider }
    }

    suspend fun setLastPlaylistId(id: Int) {
        context.dataStore.edit { prefs -> prefs[LAST_PLAYLIST_ID] = id }
    }

    suspend fun clearLastPlaylistId() {
        // Removing the key, rather than writing a sentinel, makes lastPlaylistId emit null again.
        context.dataStore.edit { prefs -> prefs.remove(LAST_PLAYLIST_ID) }
    }

    suspend fun setCheckUpdates(enabled: Boolean) {
        context.dataStore.edit { it[CHECK_UPDATES_KEY] = enabled }
    }

    suspend fun setPreferredSubtitleLang(lang: String) {
        context.dataStore.edit { it[PREFERRED_SUBTITLE_KEY] = lang }
    }

    suspend fun setAutoLogin(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[AUTO_LOGIN_KEY] = enabled }
    }

    suspend fun setNetworkBuffer(level: String) {
        context.dataStore.edit { it[NETWORK_BUFFER_KEY] = level }
    }

    /**
     * The engine string is not checked against ENGINE_EXO or ENGINE_SYSTEM.
     */
    suspend fun setPlayerEngine(engine: String) {
        context.dataStore.edit { it[PLAYER_ENGINE_KEY] = engine }
    }

    suspend fun setShowHomeBanner(enabled: Boolean) { context.dataStore.edit { it[SHOW_HOME_BANNER_KEY] = enabled } }
    suspend fun setShowContinueWatching(enabled: Boolean) { context.dataStore.edit { it[SHOW_CONTINUE_WATCHING_KEY] = enabled } }
    suspend fun setShowTopDocumentaries(enabled: Boolean) { context.dataStore.edit { it[SHOW_TOP_DOCUMENTARIES_KEY] = enabled } }
    suspend fun setShowRecentMovies(enabled: Boolean) { context.dataStore.edit { it[SHOW_RECENT_MOVIES_KEY] = enabled } }

    suspend fun setParentalControl(enabled: Boolean) { context.dataStore.edit { it[PARENTAL_CONTROL_KEY] = enabled } }
    suspend fun setParentalPin(pin: String) { context.dataStore.edit { it[PARENTAL_PIN_KEY] = pin } }

    suspend fun setLiveOverlayTextScale(scale: Float) { context.dataStore.edit { it[LIVE_OVERLAY_TEXT_SCALE_KEY] = scale } }

    // ── 卡密本地缓存写入────
    suspend fun saveActivationLicense(expiresAtMillis: Long, serverUrl: String) {
        // Both keys go into the same transaction, so activationLicense never pairs a new expiry
        // with the URL from an earlier activation.
        context.dataStore.edit {
            it[ACTIVATION_EXPIRES_AT_KEY] = expiresAtMillis
            it[ACTIVATION_SERVER_URL_KEY] = serverUrl
        }
    }
    /**
     * Both keys are removed, so activationLicense emits null from then on.
     */
    suspend fun clearActivationLicense(){ context.dataStore.edit { it.remove(ACTIVATION_EXPIRES_AT_KEY); it.remove(ACTIVATION_SERVER_URL_KEY) } }

    /** 记录直播分类使用频次 — 用于"最近播放"分类置顶 + "常用"排序（全局不分用户） */
    suspend fun recordLiveCategoryUsage(categoryId: String, playlistId: Int? = null) {
        // The recency map and the usage map are both updated in this single transaction.
        context.dataStore.edit { prefs ->
            // 更新 recency（"最近播放"置顶用）
            val recStr = prefs[LIVE_CATEGORY_RECENCY_KEY] ?: "{}"
            // If the stored JSON cannot be parsed, the code starts from an empty map, and the next
            // write replaces all earlier recency entries.
            val recMap = try { Gson().fromJson<MutableMap<String, Long>>(recStr, object : TypeToken<MutableMap<String, Long>>() {}.type) ?: mutableMapOf() } catch (e: Exception) { mutableMapOf() }
            // Recency is kept per playlist as "playlistId:categoryId", the key the home reads.
            recMap["$playlistId:$categoryId"] = System.currentTimeMillis()
            // Only the 50 most recent timestamps are kept. When a 51st distinct key is added, the
            // entry with the oldest timestamp is dropped.
            val sorted = recMap.entries.sortedByDescending { it.value }.take(50)
            prefs[LIVE_CATEGORY_RECENCY_KEY] = Gson().toJson(sorted.associate { it.key to it.value })

            // 全局常用：按分类计数
            val useStr = prefs[LIVE_CATEGORY_USAGE_KEY] ?: "{}"
            // The same parse-or-empty fallback applies here: an unreadable usage blob is rebuilt
            // from this one category.
            val usage = try { Gson().fromJson<MutableMap<String, Int>>(useStr, object : TypeToken<MutableMap<String, Int>>() {}.type) ?: mutableMapOf() } catch (e: Exception) { mutableMapOf() }
            usage[categoryId] = (usage[categoryId] ?: 0) + 1
            // Usage keeps 16 counts: the just-used category always stays, so a new one can build
            // up its count, and the others keep the 15 highest, ties at the cutoff in the map's
            // iteration order. This Int addition has no cap, unlike recordChannelUsage.
            val top = usage.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.key == categoryId }.thenByDescending { it.value }).take(16)
            prefs[LIVE_CATEGORY_USAGE_KEY] = Gson().toJson(top.associate { it.key to it.value })
        }
    }

    /** 保存续播进度 — 最多保留 500 条 */
    suspend fun saveWatchProgress(item: WatchHistoryItem) {
        // The whole history list is parsed, changed and written back inside one edit, so
        // concurrent progress saves are serialized.
        context.dataStore.edit { prefs ->
            val json = prefs[WATCH_HISTORY_KEY] ?: "[]"
            val existing = runCatching {
                Gson().fromJson<List<WatchHistoryItem>>(json, object : TypeToken<List<WatchHistoryItem>>() {}.type) ?: emptyList()
            }.getOrDefault(emptyList())
            // Any earlier entry with the same url is replaced by the new item. The list is then
            // sorted newest first by updatedAt and cut to 500 entries. If the list already holds
            // 500 entries that are all newer than the item, the item itself is the one dropped.
            val updated = (existing.filter { it.url != item.url } + item).sortedByDescending { it.updatedAt }.take(500)
            prefs[WATCH_HISTORY_KEY] = Gson().toJson(updated)
        }
    }

    /**
     * Holds the preference keys and the string values the setters expect. Renaming a key string
     * makes the stored value under the old name unreachable.
     */
    companion object {
        /**
         * Levels for setNetworkBuffer. networkBuffer falls back to BUFFER_MEDIUM.
         */
        const val BUFFER_LOW     = "low"
        const val BUFFER_MEDIUM  = "medium"
        const val BUFFER_HIGH    = "high"
        /**
         * Values for setLiveStreamFormat. liveStreamFormat falls back to LIVE_FORMAT_HLS.
         */
        const val LIVE_FORMAT_HLS = "hls"
        const val LIVE_FORMAT_TS  = "ts"

        /**
         * Values for setDnsProvider. dnsProvider falls back to DNS_SYSTEM. The other two are DNS
         * server addresses stored as plain strings.
         */
        const val DNS_SYSTEM = "System"
        const val DNS_GOOGLE = "8.8.8.8"
        const val DNS_CLOUDFLARE = "1.1.1.1"

        val DNS_KEY = stringPreferencesKey("dns_provider")
        val LAST_PLAYLIST_ID = intPreferencesKey("last_playlist_id")
        val PLAYLIST_CHOICE_MADE_KEY = booleanPreferencesKey("playlist_choice_made")
        val AUTO_LOGIN_KEY = booleanPreferencesKey("auto_login")

        val NETWORK_BUFFER_KEY = stringPreferencesKey("network_buffer")
        val LIVE_FORMAT_KEY    = stringPreferencesKey("live_stream_format")
        val PLAYER_ENGINE_KEY  = stringPreferencesKey("player_engine")
        /**
         * Values for setPlayerEngine. playerEngine falls back to DEFAULT_PLAYER_ENGINE, which is
         * ENGINE_SYSTEM.
         */
        const val ENGINE_EXO   = "exo"
        const val ENGINE_SYSTEM = "system"
        const val DEFAULT_PLAYER_ENGINE = ENGINE_SYSTEM  // 默认系统原生
        val CHECK_UPDATES_KEY  = booleanPreferencesKey("check_updates")
        val PREFERRED_SUBTITLE_KEY = stringPreferencesKey("preferred_subtitle_lang")
        val WATCH_HISTORY_KEY = stringPreferencesKey("watch_history")
        val SHOW_HOME_BANNER_KEY = booleanPreferencesKey("show_home_banner")
        val SHOW_CONTINUE_WATCHING_KEY = booleanPreferencesKey("show_continue_watching")
        val SHOW_TOP_DOCUMENTARIES_KEY = booleanPreferencesKey("show_top_documentaries")
        val SHOW_RECENT_MOVIES_KEY = booleanPreferencesKey("show_recent_movies")
        /**
         * Holds JSON text, not a single value. It is written by recordLiveCategoryUsage and read
         * by liveCategoryRecency.
         */
        val LIVE_CATEGORY_RECENCY_KEY = stringPreferencesKey("live_category_recency")
        /** 直播播放页频道列表开关：true=显示，false=不显示（默认显示） */
        private val LIVE_PLAYER_LIST_KEY = booleanPreferencesKey("live_player_list")
        val PARENTAL_CONTROL_KEY = booleanPreferencesKey("parental_control")
        val PARENTAL_PIN_KEY     = stringPreferencesKey("parental_pin")
        /** 直播分类使用频次 JSON Map<categoryId, count> — 全局（设备级，不分用户） */
        val LIVE_CATEGORY_USAGE_KEY = stringPreferencesKey("live_category_usage")
        /** 直播最近播放分类开关：true=显示，false=不显示（默认显示） */
        private val LIVE_RECENT_GROUP_KEY = booleanPreferencesKey("live_recent_group")
        /** 直播浮层文字缩放（默认 1f） */
        val LIVE_OVERLAY_TEXT_SCALE_KEY = androidx.datastore.preferences.core.floatPreferencesKey("live_overlay_text_scale")
        /** 卡密到期时间戳（ms）—— 缺失 = 未激活 */
        val ACTIVATION_EXPIRES_AT_KEY = androidx.datastore.preferences.core.longPreferencesKey("activation_expires_at")
        /** 激活时使用的服务器 URL */
        val ACTIVATION_SERVER_URL_KEY = stringPreferencesKey("activation_server_url")
    }
}
