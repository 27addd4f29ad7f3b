/*
 * Draws the content of the e-mail send button inside the caller's RowScope, switching on the
 * reportSending flag of the shared AppUiState. While a send is running it shows a small spinner
 * and a progress text; otherwise it shows an envelope icon and the send prompt.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ReportsHomeSendButtonLabel(
    private val state: MutableState<AppUiState>,
) {
    @Composable
    operator fun invoke(row: RowScope) {
        // Reading state.value here makes the label recompose whenever reportSending flips.
        if (state.value.reportSending) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
            // Both branches put the same 8 dp gap between the leading graphic and the text.
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Wird gesendet \u2026")
        } else {
            Icon(imageVector = Icons.Filled.Email, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Per E-Mail senden")
        }
    }
}
