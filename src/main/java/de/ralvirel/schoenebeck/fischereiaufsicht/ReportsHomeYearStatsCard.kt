/*
 * Supplies the yearly statistics menu card. Unlike the month cards, it holds only the year state;
 * a click sets the report view to YEAR and calls loadYearStats with that year.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ReportsHomeYearStatsCard(
    private val vm: AppViewModel,
    private val view: MutableState<ReportView>,
    private val year: MutableIntState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The year is read when the card is clicked, so a year picked before the click is the one
        // loaded.
        MenuCard(
            icon = Icons.Filled.BarChart,
            title = "Jahresstatistik",
            subtitle = "Gesamtübersicht des gewählten Jahres",
            onClick = {
                view.value = ReportView.YEAR
                vm.loadYearStats(year.intValue)
            },
        )
    }
}
