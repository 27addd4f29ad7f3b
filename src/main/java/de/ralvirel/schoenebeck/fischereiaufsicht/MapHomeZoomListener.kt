/*
 * osmdroid map listener that copies the current zoom level into Compose state on every zoom and
 * ignores scrolling.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.runtime.MutableState
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView

internal class MapHomeZoomListener(
    private val view: MapView,
    private val mapZoom: MutableState<Double>,
) : MapListener {
    override fun onZoom(event: ZoomEvent?): Boolean {
        // With a null event, the view's own zoom level is used.
        mapZoom.value = event?.zoomLevel ?: view.zoomLevelDouble
        return false
    }

    override fun onScroll(event: ScrollEvent?): Boolean = false
}
