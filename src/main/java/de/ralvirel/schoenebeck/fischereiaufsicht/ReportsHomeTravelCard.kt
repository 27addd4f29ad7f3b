/*
 * Supplies the travel-cost menu card. A click sets the shared report view to TRAVEL and loads
 * month statistics for the chosen year and month; this card has no load call of its own.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ReportsHomeTravelCard(
    private val vm: AppViewModel,
    private val view: MutableState<ReportView>,
    private val year: MutableIntState,
    private val month: MutableIntState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Year and month are read when the card is clicked, not when it is composed.
        MenuCard(
            icon = Icons.Filled.DirectionsCar,
            title = "Fahrkostenabrechnung",
            subtitle = "Kontrollfahrten und gefahrene Kilometer",
            onClick = {
                view.value = ReportView.TRAVEL
                vm.loadMonthStats(year.intValue, month.intValue)
            },
        )
    }
}
