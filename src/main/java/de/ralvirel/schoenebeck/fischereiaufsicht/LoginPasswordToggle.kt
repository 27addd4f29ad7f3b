/*
 * Trailing icon button for a password field that flips a shared visibility flag on each tap; the
 * icon and its spoken description follow the flag.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoginPasswordToggle(
    private val passwordVisible: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = {
            passwordVisible.value = !passwordVisible.value
        }) {
            Icon(
                imageVector = if (passwordVisible.value) {
                    Icons.Default.VisibilityOff
                } else {
                    Icons.Default.Visibility
                },
                contentDescription = if (passwordVisible.value) {
                    "Passwort ausblenden"
                } else {
                    "Passwort anzeigen"
                },
            )
        }
    }
}
