/*
 * Back-button label for the inspection wizard: "Abbrechen" on step 1, "Zurück" on every other
 * step.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class InspectionWizardCancelBackLabel(
    private val step: MutableIntState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading intValue here recomposes the label when the shared step changes.
        Text(if (step.intValue == 1) "Abbrechen" else "Zurück")
    }
}
