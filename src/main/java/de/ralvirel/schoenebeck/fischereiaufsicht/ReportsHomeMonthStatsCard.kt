/*
 * Supplies the monthly statistics menu card. A click sets the shared report view to MONTH and
 * loads month statistics for the currently chosen year and month, the same load the month report
 * and travel cards trigger.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ReportsHomeMonthStatsCard(
    private val vm: AppViewModel,
    private val view: MutableState<ReportView>,
    private val year: MutableIntState,
    private val month: MutableIntState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only the ReportView value set here tells this card's target screen apart from the other
        // month-based cards.
        MenuCard(
            icon = Icons.Filled.BarChart,
            title = "Monatsstatistik",
            subtitle = "Gewässer, Angler, Vergehen, Fahrten und Kilometer",
            onClick = {
                view.value = ReportView.MONTH
                vm.loadMonthStats(year.intValue, month.intValue)
            },
        )
    }
}
