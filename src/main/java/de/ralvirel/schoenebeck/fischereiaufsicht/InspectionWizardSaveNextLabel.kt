/*
 * Forward-button label for the inspection wizard: "Speichern" on step 5, "Weiter" on every other
 * step.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class InspectionWizardSaveNextLabel(
    private val step: MutableIntState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading intValue during composition refreshes the label whenever step changes.
        Text(if (step.intValue == 5) "Speichern" else "Weiter")
    }
}
