/*
 * Supplies the menu card that opens the monthly report. A click switches the shared report view to
 * MONTH_REPORT, then asks the view model to load month statistics for the year and month held in
 * the shared int states.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ReportsHomeMonthReportCard(
    private val vm: AppViewModel,
    private val view: MutableState<ReportView>,
    private val year: MutableIntState,
    private val month: MutableIntState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Year and month are read when the click happens, so a later change to either state is
        // picked up.
        MenuCard(
            icon = Icons.Filled.Description,
            title = "Monatsbericht erstellen",
            subtitle = "Kontrollen und Vergehen des Monats",
            onClick = {
                view.value = ReportView.MONTH_REPORT
                vm.loadMonthStats(year.intValue, month.intValue)
            },
        )
    }
}
