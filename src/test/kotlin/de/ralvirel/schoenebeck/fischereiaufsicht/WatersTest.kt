/*
 * UI tests of the waters: the list sorted by distance from a simulated GPS fix, a problem report
 * with photos sent from a water's details, and the map drawing one overlay per water and keeping
 * its zoom across activity recreation.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf

class WatersTest : AppTest() {
    /**
     * The node's top edge in root coordinates, used to compare positions in the list.
     */
    private fun top(text: String) = rule.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top

    @Test
    fun listSortedByDistanceOpensAWaterThatGetsAReportWithPhotos() {
        // Permission and fix are set before login, so a location is there when the list first
        // opens.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.9851; longitude = 11.7651; time = System.currentTimeMillis() },
        )
        login()
        tab("Liste")
        // The fix lies a few metres from Mühlengraben's position, so its card shows 0,0 km.
        show("0,0 km entfernt")
        click("Entfernung")
        // Waits for the re-sort: nearest first means Mühlengraben, then Kiesgrube, then Elbe.
        waitUntil { top("103 · Mühlengraben") < top("102 · Kiesgrube Felgeleben") }
        assertEquals(true, top("102 · Kiesgrube Felgeleben") < top("101 · Elbe bei Schönebeck"))

        click("103 · Mühlengraben")
        show("Zugänglich")
        type("Grund", "Fischsterben")
        type("Beschreibung", "Tote Fische am Wehr")
        click("Fotos auswählen (0/5)")
        pickPhotos(2)
        click("Meldung senden")
        show("Meldung gespeichert und E-Mail versendet.")
        val mail = server.outbox.single()
        assertEquals("2 Fotos", mail.attachment)
        // The test server writes the request's coordinates as the position line, so the simulated
        // fix must reach the report.
        assertEquals(true, mail.body.endsWith("Position: 51.9851, 11.7651"))
    }

    @Test
    fun mapDrawsEachWaterAndKeepsItsZoom() {
        login()
        tab("Karte")
        waitUntil { maps().singleOrNull()?.overlays?.size == server.waters.size }
        // Zooms the map view itself, as a pinch would, then recreates the activity; the new map
        // must start at 14.
        rule.runOnIdle { maps().single().controller.setZoom(14.0) }
        rule.activityRule.scenario.recreate()
        waitUntil { maps().singleOrNull()?.overlays?.size == server.waters.size }
        assertEquals(14.0, maps().single().zoomLevelDouble, 0.01)
    }

    /**
     * Finds MapViews by walking the activity's view tree, because the map is an Android view, not
     * a Compose node.
     */
    private fun maps() = allViews(rule.activity.window.decorView).filterIsInstance<MapView>()

    private fun allViews(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()
}
