@file:JvmName("MainActivityKt")

package app.zaldebex.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.main.DirectChannel
import java.util.Locale

@Composable
internal fun StartupScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // A null description makes accessibility services skip the logo.
            Image(
                painter = painterResource(R.drawable.zaldebex_icon_uhd),
                contentDescription = null,
                modifier = Modifier.size(128.dp),
            )
            // No progress value is given, so it spins indefinitely until this screen is replaced.
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Fixed entries built once when this file's class loads, independent of any server response.
 */
private val TV5MONDE_DIRECT_CHANNELS = listOf(
    DirectChannel(
        "TV5 MONDE Style",
        "http://ott.tv5monde.com/Content/HLS/Live/channel(style1)/variant.m3u8",
        "https://images.unsplash.com/photo-1539109136881-3be0616acf4b?auto=format&fit=crop&w=960&q=80",
    ),
    DirectChannel(
        "TV5 MONDE+ Voyage",
        "https://d1qvkge2x4ev90.cloudfront.net/v1/master/3722c60a815c199d9c0ef36c5b73da68a62b09d1/cc-8q6p9i1t9dw2k/tvfvo.m3u8?ads.device_did=zaldebex-android&ads.device_dnt=0&ads.app_domain=player-app.example&ads.app_name=ZALDEBEX&ads.consent=&ads.ssai_vendor=SSSLIVE&ads.service_id=FR1800004EP",
        "https://images.unsplash.com/photo-1500534623283-312aade485b7?auto=format&fit=crop&w=960&q=80",
    ),
    DirectChannel(
        "TV5 MONDE+ Chefs",
        "https://d17g2p9a7he1mu.cloudfront.net/v1/master/3722c60a815c199d9c0ef36c5b73da68a62b09d1/cc-b4dzadk8a25ad/tv5ch.m3u8?ads.device_did=zaldebex-android&ads.device_dnt=0&ads.app_domain=player-app.example&ads.app_name=ZALDEBEX&ads.consent=&ads.ssai_vendor=SSSLIVE&ads.service_id=FR1300003HM",
        "https://images.unsplash.com/photo-1556910103-1c02745aae4d?auto=format&fit=crop&w=960&q=80",
    ),
    DirectChannel(
        "TV5 MONDE Orient",
        "http://ott.tv5monde.com/Content/HLS/Live/channel(orient)/variant.m3u8",
        "https://images.unsplash.com/photo-1466442929976-97f336a657be?auto=format&fit=crop&w=960&q=80",
    ),
    DirectChannel(
        "TV5 MONDE Info",
        "http://ott.tv5monde.com/Content/HLS/Live/channel(info)/variant.m3u8",
        "https://images.unsplash.com/photo-1495020689067-958852a7765e?auto=format&fit=crop&w=960&q=80",
    ),
    DirectChannel(
        "TiV5 MONDE Kids",
        "http://ott.tv5monde.com/Content/HLS/Live/channel(tivi5)/variant.m3u8",
        "https://images.unsplash.com/photo-1566576912321-d58ddd7a6088?auto=format&fit=crop&w=960&q=80",
    ),
)

/**
 * Both the stream id and its direct source go to liveUrlFor, which decides which one forms the
 * playable address.
 */
private fun MainViewModel.liveStreamUrl(stream: LiveStream): String =
    liveUrlFor(stream.streamId, stream.directSource)

private fun isParentalCategory(name: String): Boolean {
    // Locale.ROOT keeps lowercasing the same on every device; under a Turkish locale, for example,
    // "I" would not become "i".
    val normalized = name.lowercase(Locale.ROOT)
    // Substring match anywhere in the name, so "Adulte HD" or "Films +18" both count; an empty
    // name matches nothing and returns false.
    return listOf("adult", "adulte", "xxx", "+18", "18+", "porn", "erotic", "érot")
        .any { normalized.contains(it) }
}
