/*
 * Shows the reports tab: a menu with year and month steppers and four cards, and a detail view for
 * the chosen report. View, year and month are saveable and shared by all cards, which receive
 * them. Detail views show the statistics from the view model state. The monthly report and travel
 * views also get a button that e-mails the report for the selected month.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.Locale

/** What the REPORTS tab shows; every view but MENU returns to the menu. */
enum class ReportView(val title: String) {
    MENU("Berichte"), MONTH("Monatsstatistik"), YEAR("Jahresstatistik"),
    MONTH_REPORT("Monatsbericht"), TRAVEL("Fahrkostenabrechnung"),
}

@Composable
fun ReportsScreen(vm: AppViewModel) {
    val s = vm.state.value
    val view = rememberSaveable { mutableStateOf(ReportView.MENU) }
    // Year and month start from today's date at first composition and are then kept.
    val year = rememberSaveable { mutableIntStateOf(LocalDate.now().year) }
    val month = rememberSaveable { mutableIntStateOf(LocalDate.now().monthValue) }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text(view.value.title, style = MaterialTheme.typography.titleLarge) }
        if (view.value == ReportView.MENU) {
            item {
                // The year is held to 2000–2100 and the month to 1–12. The month does not wrap, so
                // stepping past 12 stays at 12.
                Stepper("Jahr", year, 2000..2100)
                Stepper("Monat", month, 1..12)
            }
            item { ReportsHomeMonthStatsCard(vm, view, year, month)(this) }
            item { ReportsHomeYearStatsCard(vm, view, year)(this) }
            item { ReportsHomeMonthReportCard(vm, view, year, month)(this) }
            item { ReportsHomeTravelCard(vm, view, year, month)(this) }
            // Ends the list builder here, so the menu shows none of the detail items below.
            return@LazyColumn
        }
        item {
            TextButton({ view.value = ReportView.MENU }) { Text("Zurück") }
            val st = s.statistics
            // The loading text is shown while loading and whenever no statistics exist yet.
            if (s.statsLoading || st == null) Text("Statistik wird geladen …") else {
                DetailLine("Zeitraum", "${st.from} – ${st.to}")
                DetailLine("Kontrollfahrten", "${st.patrols}")
                DetailLine("Gewässer", "${st.controlledWaters}")
                DetailLine("Angler", "${st.inspectedAnglers}")
                DetailLine("Vergehen", "${st.offenses}")
                // The German locale gives a decimal comma. For example, 12.34 becomes "12,3 km".
                DetailLine("Kilometer", "%.1f km".format(Locale.GERMANY, st.distanceKm))
                // Splits minutes into hours and the remainder. For example, 135 gives "2 h 15
                // min".
                DetailLine("Dauer", "${st.durationMinutes / 60} h ${st.durationMinutes % 60} min")
            }
        }
        if (view.value == ReportView.MONTH_REPORT || view.value == ReportView.TRAVEL) {
            item {
                val travel = view.value == ReportView.TRAVEL
                // The period is a four-digit year and a two-digit month joined by a hyphen, so
                // month 3 becomes "03". Locale.ROOT keeps the digits ASCII. travel selects the
                // travel cost report over the monthly report, and the button is off while sending.
                Button({ vm.sendReportEmail("%04d-%02d".format(Locale.ROOT, year.intValue, month.intValue), travel) }, Modifier.fillMaxWidth(), enabled = !s.reportSending) {
                    ReportsHomeSendButtonLabel(vm.state)(this)
                }
                // A send result appears as a dismissable non-error card below the button.
                s.reportMessage?.let { MessageCard(it, vm::clearReportMessage, error = false) }
            }
        }
    }
}

/**
 * Each press moves by one and is clamped with coerceIn, so the value never leaves range.
 */
@Composable
private fun Stepper(label: String, value: MutableIntState, range: IntRange) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(70.dp))
        TextButton({ value.intValue = (value.intValue - 1).coerceIn(range) }) { Text("−") }
        Text("${value.intValue}")
        TextButton({ value.intValue = (value.intValue + 1).coerceIn(range) }) { Text("+") }
    }
}
