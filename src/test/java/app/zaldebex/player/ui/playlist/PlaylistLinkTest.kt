/*
 * xtreamLinkParts splits a pasted get.php link into host, user and password. The host keeps its
 * scheme and port but loses the path and query, and a missing username or password parameter comes
 * back as null.
 */
package app.zaldebex.player.ui.playlist

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistLinkTest {
    @Test
    fun pastedGetPhpLinkFillsHostUserAndPassword() {
        val (host, user, pass) = xtreamLinkParts("http://panel.example:8080/get.php?username=alice&password=s3cret&type=m3u_plus")
        assertEquals("http://panel.example:8080", host)
        assertEquals("alice", user)
        assertEquals("s3cret", pass)
        val (_, noUser, noPass) = xtreamLinkParts("http://panel.example/get.php?type=m3u_plus")
        assertNull(noUser)
        assertNull(noPass)
    }
}
