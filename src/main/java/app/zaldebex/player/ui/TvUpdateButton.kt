/*
 * Draws a large outlined TV button whose look comes from two separate inputs: the caller's
 * selected flag and a focus flag it tracks itself. Selection sets the fill and text colors. Focus
 * thickens the border and turns it white, and lightens the fill only when the button is not
 * selected.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TvUpdateButton(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Focus starts false and is only updated by the onFocusChanged modifier below, so the button
    // looks unfocused until Compose reports focus.
    var focused by remember { mutableStateOf(false) }
    // The minimum width and height keep every button the same size even when its label is short.
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = when {
                // Selected wins over focused here, so a focused selected button stays cyan and
                // shows focus only through its white border.
                selected -> Color(0xFF21D4E8)
                focused -> Color(0xFF284B66)
                else -> Color(0xFF122A3E)
            },
            contentColor = if (selected) Color(0xFF031522) else Color.White
        ),
        border = BorderStroke(
            width = if (focused) 3.dp else 1.dp,
            color = if (focused) Color.White else if (selected) Color(0xFF21D4E8) else Color(0xFF526B80)
        ),
        modifier = modifier
            .widthIn(min = 190.dp)
            .heightIn(min = 56.dp)
            .onFocusChanged { focused = it.isFocused }
    ) {
        Text(
            label,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
