/*
 * Checks on panel-style names that mediaCleanTitle drops language and quality tags,
 * mediaQualityTag picks 4K or FHD or gives null, and mediaRatingLabel turns 7,5 into 7.5 and hides
 * 0.
 */
package app.zaldebex.player.ui.vod

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MediaTitleTest {
    @Test
    fun panelTitlesLoseTheirTagsAndKeepTheirQualityAndRating() {
        assertEquals("Le Grand Bleu (1988)", mediaCleanTitle("FR - Le Grand Bleu (1988) [FHD]"))
        assertEquals("Dune", mediaCleanTitle("|FR| Dune 4K"))
        assertEquals("4K", mediaQualityTag("|FR| Dune 4K"))
        assertEquals("FHD", mediaQualityTag("Le Grand Bleu [FHD]"))
        assertNull(mediaQualityTag("Shrek"))
        assertEquals("7.5", mediaRatingLabel("7,5"))
        assertNull(mediaRatingLabel("0"))
    }
}
