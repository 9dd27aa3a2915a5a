package app.zaldebex.player.ui

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority

/** Preloads up to [MAX_PRIORITY_POSTERS] distinct, non-blank poster URLs at high priority through Glide. */
object PosterPreloader {
    private const val MAX_PRIORITY_POSTERS = 24

    fun preloadCurrentCategory(context: Context, posterUrls: List<String?>) {
        // The application context is used so the preloads are not tied to a single screen.
        val glide = Glide.with(context.applicationContext)
        // Duplicates are removed before the limit, so 24 distinct URLs are preloaded.
        posterUrls.asSequence()
            .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
            .distinct()
            .take(MAX_PRIORITY_POSTERS)
            .forEach { url -> glide.load(url).priority(Priority.HIGH).preload() }
    }
}
