package app.zaldebex.player.ui

import java.util.TimeZone

private const val RECENT_LIMIT = 20
private const val HOME_TOP_CHANNELS = 6
private const val CATALOGUE_TOO_LARGE =
    "Bibliothèque trop volumineuse pour la mémoire de cet appareil"

// Matches "docu", "documentaire" or "documentary" (optionally followed by "s") as a whole word,
// so names that merely begin with "doc" (DOCUMAX, DOCTOR, DOCUCAT, …) do not match.
private val DOCUMENTARY_TITLE =
    Regex("""\bdocu(ment(aire|ary))?s?\b""", RegexOption.IGNORE_CASE)

/**
 * Resolves a trimmed time-zone id. [TimeZone.getTimeZone] falls back to GMT for unknown ids,
 * so a GMT result is only accepted when GMT/UTC was explicitly requested.
 */
private fun String?.toValidatedTimeZone(): TimeZone? {
    // Null, empty or whitespace-only ids give null, not a zone.
    val id = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val zone = TimeZone.getTimeZone(id)
    // Ids such as "GMT+2" count as an explicit GMT request.
    val explicitGmt = id.equals("GMT", ignoreCase = true) ||
        id.equals("UTC", ignoreCase = true) ||
        id.startsWith("GMT", ignoreCase = true)
    // Example: "Mars/Base" resolves to GMT and is rejected; "UTC" is kept.
    return if (zone.id == "GMT" && !explicitGmt) null else zone
}
