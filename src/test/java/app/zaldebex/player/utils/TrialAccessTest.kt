/*
 * Checks how readTrialAccess reads a trial saved by saveServerTrialAccess at fixed clock values,
 * what it gives when nothing is stored, and which SDK levels ZaldebexEdition accepts.
 */
package app.zaldebex.player.utils

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrialAccessTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun remainingDaysRoundUpAndExpiryReadsAsInactive() {
        val now = 1_000_000_000_000L
        // Expiry is one day plus 1 ms after now. The 86,400,001 ms left at now round up to 2 days,
        // and the 86,399,999 ms left at now + 2 round up to 1. At the expiry instant, access is
        // inactive with 0 days.
        saveServerTrialAccess(context, now + 86_400_001L)
        assertEquals(2, readTrialAccess(context, now).remainingDays)
        assertEquals(1, readTrialAccess(context, now + 2).remainingDays)
        val expired = readTrialAccess(context, now + 86_400_001L)
        assertFalse(expired.isActive)
        assertEquals(0, expired.remainingDays)
    }

    @Test
    fun nothingStoredIsNoTrial() {
        val access = readTrialAccess(context)
        assertFalse(access.isActive)
        assertEquals(0L, access.expiresAtMillis)
    }

    @Test
    fun tv7EditionAcceptsOnlyAndroid7() {
        assertTrue(ZaldebexEdition.supportsSdk(24) && ZaldebexEdition.supportsSdk(25))
        assertFalse(ZaldebexEdition.supportsSdk(23) || ZaldebexEdition.supportsSdk(26) || ZaldebexEdition.supportsSdk(35))
    }
}
