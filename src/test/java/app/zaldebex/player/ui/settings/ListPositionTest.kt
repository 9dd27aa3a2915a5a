/*
 * listPosition must accept only values from 1 up to the list size; 0, one past the end and empty
 * text give null.
 */
package app.zaldebex.player.ui.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ListPositionTest {
    @Test
    fun positionDialogAcceptsOnlyAPlaceInTheList() {
        assertEquals(3, listPosition("3", 5))
        assertEquals(5, listPosition("5", 5))
        assertNull(listPosition("0", 5))
        assertNull(listPosition("6", 5))
        assertNull(listPosition("", 5))
    }
}
