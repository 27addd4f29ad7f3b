/*
 * UI tests of the reports: month and year statistics, the travel-cost mail and the date range of a
 * leap February. Most tests start from one patrol from 100 to 130 km with one inspection seeded
 * under that patrol's id. The inspection is dated now, so it falls in the current month and year.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import de.ralvirel.schoenebeck.fischereiaufsicht.data.InspectionDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.OffenseDto
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth

class ReportsTest : AppTest() {
    private fun patrolOf30KmWithAnInspection() {
        login()
        startPatrol("SBK-MM 7", "100")
        val patrolId = vm.state.value.runningPatrol!!.id
        // Added straight to the test server, dated now, so it counts in this month's and this
        // year's figures.
        server.inspections += InspectionDto(
            50, patrolId, 1, LocalDateTime.now().withNano(0).toString(), "101", "Elbe bei Schönebeck", "Gastangler", "SA-1",
            null, null, null, null, listOf(OffenseDto(1, 4, "F04", "Mehr als zwei Ruten", null)),
        )
        type("Km-Stand Ende", "130")
        click("Kontrollfahrt beenden")
        show("Kontrollfahrt starten")
        tab("Berichte")
    }

    @Test
    fun monthAndYearStatisticsCountThePatrolAndInspection() {
        patrolOf30KmWithAnInspection()
        val month = YearMonth.now()
        click("Monatsstatistik")
        show("${month.atDay(1)} – ${month.atEndOfMonth()}")
        val stats = vm.state.value.statistics!!
        // One patrol, one distinct water, one angler and one offence.
        assertEquals(listOf(1, 1, 1, 1), listOf(stats.patrols, stats.controlledWaters, stats.inspectedAnglers, stats.offenses))
        // 130 − 100 = 30 km, shown with a German decimal comma.
        show("30,0 km")
        click("Zurück")
        click("Jahresstatistik")
        show("${month.year}-01-01 – ${month.year}-12-31")
        show("30,0 km")
    }

    @Test
    fun travelReportIsSentToTheWardensAddress() {
        patrolOf30KmWithAnInspection()
        click("Fahrkostenabrechnung")
        click("Per E-Mail senden")
        show("Bericht wurde an max.muster@angelverein.example gesendet.")
        val mail = server.outbox.single()
        assertEquals("Fahrtkosten_${YearMonth.now()}_mmuster.csv", mail.attachment)
        // The last CSV line ends with start, end, distance and cost: 30.0 km at 0.30 per km gives
        // 9.00.
        assertEquals(true, mail.body.lines().last().endsWith(";100.0;130.0;30.0;9.00"))
    }

    @Test
    fun monthStatisticsSpanTheWholeMonthOfALeapFebruary() {
        login()
        // Called directly; only the from and to dates matter, and they must cover 1 to 29 February
        // 2024.
        vm.loadMonthStats(2024, 2)
        waitUntil { vm.state.value.statistics != null }
        val stats = vm.state.value.statistics!!
        assertEquals(LocalDate.of(2024, 2, 1) to LocalDate.of(2024, 2, 29), LocalDate.parse(stats.from) to LocalDate.parse(stats.to))
    }

}
