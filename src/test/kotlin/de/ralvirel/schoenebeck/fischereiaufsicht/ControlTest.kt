/*
 * End-to-end UI tests of patrols and inspections: each acts through the screens and then checks
 * what the test server stored. One checks that a kilometre reading typed with a decimal comma
 * survives logout and login and ends with the right distance. One walks the inspection steps with
 * offences and photos. One checks when the history check is enabled, what it reports, and that
 * clearing it mid-request ends the loading.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import de.ralvirel.schoenebeck.fischereiaufsicht.data.InspectionDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.OffenseDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.PersonData
import org.junit.Assert.assertEquals
import org.junit.Test

class ControlTest : AppTest() {
    @Test
    fun patrolWithDecimalCommaIsRestoredAfterReloginAndEnded() {
        login()
        // The typed "12,5" must reach the app as 12.5, which the home screen shows as "12.5".
        startPatrol("SBK-MM 7", "12,5")
        show("12.5")
        tab("Mehr")
        click("Abmelden")
        login()
        show("12.5")
        type("Km-Stand Ende", "42,5")
        click("Kontrollfahrt beenden")
        show("Kontrollfahrt starten")
        // A start of 12.5 and an end of 42.5 give 42.5 − 12.5 = 30.0 km, which the test server
        // computes when the patrol ends.
        val patrol = server.patrols.last()
        assertEquals("ENDED" to 30.0, patrol.status to patrol.distanceKm)
    }

    @Test
    fun inspectionWithOffencesAndPhotosIsSavedAndLeadsTheRecentOnes() {
        // This seeded user already has a running patrol in the test server's data, so an
        // inspection can be saved without starting one.
        login("kschmidt", "Elbe2026")
        click("Neue Kontrolle")
        click("102 · Kiesgrube Felgeleben")
        click("Weiter")
        click("Ohne Erlaubnis")
        type("Vorname", "Paul")
        type("Name", "Fischer")
        click("Weiter")
        click("Mindestmaß nicht eingehalten")
        click("Mehr als zwei Ruten")
        type("Bemerkung zu Mehr als zwei Ruten", "vier Ruten")
        click("Weiter")
        type("Maßnahme", "Verwarnung")
        click("Weiter")
        click("Fotos auswählen (0/5)")
        pickPhotos(2)
        click("Speichern")
        show("Vergehen festgestellt")
        show("vier Ruten")
        rule.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Kontrollfoto"))
        click("Zurück")

        show("Kiesgrube Felgeleben (102)")
        // Two offences and two photos on the one stored inspection; single() fails if more than
        // one inspection was stored.
        assertEquals(listOf(2, 2), server.inspections.map { listOf(it.offenses!!.size, it.photos!!.size) }.single())
        click("2 Vergehen")
        show("Paul Fischer")
        rule.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Kontrollfoto"))
    }

    @Test
    fun historyCheckNeedsSixPhoneDigitsAndFindsTheSameLicence() {
        // Seeds an earlier inspection with licence SA-4711 and one offence, the record the history
        // check must find.
        server.inspections += InspectionDto(
            7, 1, 1, "2026-06-01T10:00:00", "101", "Elbe bei Schönebeck", "Gastangler", "SA-4711",
            PersonData("Eva", "Hecht", "", "", "", "", "", ""), null, null, null,
            listOf(OffenseDto(1, 2, "F02", "Mindestmaß nicht eingehalten", null)),
        )
        login("kschmidt", "Elbe2026")
        click("Neue Kontrolle")
        click("101 · Elbe bei Schönebeck")
        click("Weiter")
        // Five digits only, so the check button must stay disabled until another field is filled.
        type("Telefon", "12-34-5")
        show("Historie prüfen").assertIsNotEnabled()
        type("Fischereischein-Nr.", "SA-4711")
        show("Historie prüfen").assertIsEnabled()
        click("Historie prüfen")
        // In the test server, a licence match alone rates the match "hoch".
        show("1 frühere Kontrolle(n), Übereinstimmung: hoch")
        show("Früheres Vergehen festgestellt!")

        // Cleared while a check is still held at the server: the check's loading ends with it.
        synchronized(server) {
            click("Historie prüfen")
            vm.clearHistory()
        }
        waitUntil { !vm.state.value.loading && !exists("Früheres Vergehen festgestellt!") }
    }
}
