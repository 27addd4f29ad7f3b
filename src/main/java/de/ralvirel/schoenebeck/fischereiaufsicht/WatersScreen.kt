/*
 * Shows the club's waters as a sortable list and as a satellite map, and lets the warden open one
 * water's details and report a problem at it. DirectoryScreen and MapScreen both read the waters
 * from the view model's state and ask it to load them once if that list is empty. While a water is
 * selected, each screen returns WaterDetails in its place, and the back button clears the
 * selection to return. Distances come from distanceKm, which needs both the water's coordinates
 * and the current location, so they stay blank until a fix arrives. WaterDetails builds a
 * WaterReportRequest from the typed text and the current position and hands it, with the picked
 * photo URIs, to the view model together with a callback that empties the form.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import android.location.Location
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import de.ralvirel.schoenebeck.fischereiaufsicht.data.WaterDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.WaterReportRequest
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import java.util.Locale

/**
 * The entries' order is the order of the filter chips above the list, and label is the text shown
 * on each chip.
 */
enum class WaterSort(val label: String) { NAME("Name"), NUMBER("Nummer"), DISTANCE("Entfernung") }

/** Kilometres from the location to the water's position, or null while either is unknown. */
fun distanceKm(water: WaterDto, location: Location?): Double? {
    val lat = water.latitude ?: return null
    val lon = water.longitude ?: return null
    if (location == null) return null
    // distanceBetween writes the distance in metres into result[0] as a Float, so 1234 m comes
    // back as 1.234 km after the division.
    val result = FloatArray(1)
    Location.distanceBetween(location.latitude, location.longitude, lat, lon, result)
    return result[0] / 1000.0
}

/**
 * A click handler bound to one water: invoking it passes the water it was built with to
 * onWaterClick.
 */
internal class WaterClick(private val onWaterClick: (WaterDto) -> Unit, private val water: WaterDto) : () -> Unit {
    override fun invoke() = onWaterClick(water)
}

/**
 * Both states are read only through their values. A location value that is not a Location counts
 * as unknown, and the distance line is bold only while the sort is by distance.
 */
@Composable
fun WaterCardContent(water: WaterDto, sortMode: MutableState<*>, currentLocation: MutableState<*>) {
    Column(Modifier.padding(12.dp)) {
        Text("${water.number} · ${water.name}", style = MaterialTheme.typography.titleMedium)
        // Joins only the parts that are present. A "See" of 14.5 ha shows "See · 14,5 ha", with a
        // decimal comma from the German locale; with neither part the text is empty.
        Text(listOfNotNull(water.type, water.areaHa?.let { "%.1f ha".format(Locale.GERMANY, it) }).joinToString(" · "))
        // No distance line at all while the location or the water's coordinates are unknown.
        distanceKm(water, currentLocation.value as? Location)?.let {
            Text("%.1f km entfernt".format(Locale.GERMANY, it), fontWeight = if (sortMode.value == WaterSort.DISTANCE) FontWeight.Bold else null)
        }
    }
}

/**
 * Lists the waters under a row of sort chips. The sort choice survives recreation through
 * rememberSaveable, but the selected water is only remembered, so recreation returns to the list.
 */
@Composable
fun DirectoryScreen(vm: AppViewModel) {
    val s = vm.state.value
    val sort = rememberSaveable { mutableStateOf(WaterSort.NAME) }
    val location = rememberCurrentLocation()
    val selected = remember { mutableStateOf<WaterDto?>(null) }
    // Keyed on Unit, so it runs once when the screen enters composition. It loads only when state
    // holds no waters yet, so coming back to the tab does not reload.
    LaunchedEffect(Unit) { if (s.waters.isEmpty()) vm.loadAssistantData() }
    // Returning early replaces the whole list with the details screen. The back lambda clears the
    // selection, and the next recomposition shows the list again.
    selected.value?.let { return WaterDetails(vm, it) { selected.value = null } }
    val sorted = when (sort.value) {
        WaterSort.NAME -> s.waters.sortedBy { it.name }
        WaterSort.NUMBER -> s.waters.sortedBy { it.number }
        // Waters without coordinates, or all waters while there is no location, get
        // Double.MAX_VALUE. They sink to the end in their order in state, because sortedBy is
        // stable.
        WaterSort.DISTANCE -> s.waters.sortedBy { distanceKm(it, location.value) ?: Double.MAX_VALUE }
    }
    // Called below once per row, with the row's LazyItemScope and index. It is rebuilt on every
    // recomposition from the current sorted list.
    val item = DirectoryWaterItem(sorted, { selected.value = it }, sort, location)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // The chip row is the first item of the lazy list, so it scrolls away with the waters.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip only sets sort.value; the list is re-sorted on the recomposition this
                // triggers.
                WaterSort.entries.forEach { FilterChip(sort.value == it, { sort.value = it }, { Text(it.label) }) }
            }
        }
        items(sorted.size) { item(this, it) }
    }
}

/**
 * Draws every water on an osmdroid map with satellite tiles, and a tap on a polygon or marker
 * opens that water's details. Each new MapView starts at the saveable mapZoom and a fixed centre,
 * and MapHomeZoomListener receives both the map and that zoom state.
 */
@Composable
fun MapScreen(vm: AppViewModel) {
    val s = vm.state.value
    val selected = remember { mutableStateOf<WaterDto?>(null) }
    val mapZoom = rememberSaveable { mutableStateOf(11.0) }
    LaunchedEffect(Unit) { if (s.waters.isEmpty()) vm.loadAssistantData() }
    selected.value?.let { return WaterDetails(vm, it) { selected.value = null } }
    // factory runs when the view is created; update runs again whenever the state it reads
    // changes. update clears all overlays and adds one per water that has a polygon or position,
    // so the map holds exactly that many overlays.
    AndroidView(
        factory = { context ->
            MapView(context).apply {
                setTileSource(EsriWorldImageryTileSource(arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/")))
                setMultiTouchControls(true)
                controller.setZoom(mapZoom.value)
                controller.setCenter(GeoPoint(52.02, 11.74))
                addMapListener(MapHomeZoomListener(this, mapZoom))
            }
        },
        update = { map ->
            map.overlays.clear()
            s.waters.mapNotNullTo(map.overlays) { w -> waterOverlay(map, w) { selected.value = w } }
            map.invalidate()
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/** The water's GeoJSON polygon (outer ring), else a marker at its position; null without either. */
private fun waterOverlay(map: MapView, w: WaterDto, onClick: () -> Unit): Overlay? {
    // GeoJSON gives positions as [longitude, latitude], and the first element of coordinates is
    // the outer ring. Points that are not two Doubles are dropped, so [[11.7, 52.0], ["x", 52.0]]
    // keeps one point.
    val ring = (w.geometry?.coordinates?.firstOrNull() as? List<*>).orEmpty().mapNotNull { p ->
        val pair = p as? List<*>
        val lon = pair?.getOrNull(0) as? Double
        val lat = pair?.getOrNull(1) as? Double
        if (lat != null && lon != null) GeoPoint(lat, lon) else null
    }
    // Needs the type "Polygon" and at least three usable points. Otherwise the water falls back to
    // a marker, even when it has a geometry.
    if (w.geometry?.type == "Polygon" && ring.size >= 3) {
        return Polygon(map).apply {
            points = ring
            title = w.name
            // Returning true consumes the tap, so it does not pass on to the map or to other
            // overlays.
            setOnClickListener { _, _, _ -> onClick(); true }
        }
    }
    // With no usable polygon and without both coordinates, the water gets no overlay, and
    // mapNotNullTo skips it.
    val lat = w.latitude ?: return null
    val lon = w.longitude ?: return null
    return Marker(map).apply {
        position = GeoPoint(lat, lon)
        title = w.name
        setOnMarkerClickListener { _, _ -> onClick(); true }
    }
}

/**
 * Null means unknown and shows a dash instead of "ja" or "nein".
 */
private fun yesNo(value: Boolean?) = when (value) { true -> "ja"; false -> "nein"; null -> "–" }

/**
 * Shows one water's fields and a problem report form. Reason and description survive recreation
 * through rememberSaveable, while the picked photos are only remembered and are lost on
 * recreation.
 */
@Composable
fun WaterDetails(vm: AppViewModel, w: WaterDto, back: () -> Unit) {
    val s = vm.state.value
    val reason = rememberSaveable { mutableStateOf("") }
    val description = rememberSaveable { mutableStateOf("") }
    val photos = remember { mutableStateListOf<Uri>() }
    val location = rememberCurrentLocation()
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item {
            TextButton(back) { Text("Zurück") }
            Text(w.name, style = MaterialTheme.typography.titleLarge)
            DetailLine("Nummer", w.number)
            DetailLine("Art", w.type ?: "–")
            DetailLine("Fläche", w.areaHa?.let { "%.1f ha".format(Locale.GERMANY, it) } ?: "–")
            DetailLine("Bezirk", w.district ?: "–")
            DetailLine("Boot erlaubt", yesNo(w.boatAllowed))
            DetailLine("Zugänglich", yesNo(w.accessible))
            DetailLine("Schleppangeln", yesNo(w.trollingAllowed))
            DetailLine("Fischarten", w.fishSpecies ?: "–")
            DetailLine("Bemerkungen", w.remarks ?: "–")
        }
        item {
            DetailSection("Problem melden")
            // The view model's message about the last report stays above the form until
            // clearWaterReportMessage removes it.
            s.waterReportMessage?.let { MessageCard(it, vm::clearWaterReportMessage, error = false) }
            Field("Grund", reason.value, { reason.value = it })
            Field("Beschreibung", description.value, { description.value = it })
            DetailLine("Position", location.value.label())
            PhotoPicker(photos)
            // The button stays disabled while a report is sending and until both reason and
            // description hold non-blank text. The request carries both trimmed, with latitude and
            // longitude null while no location is known.
            Button(
                onClick = {
                    val request = WaterReportRequest(w.number, reason.value.trim(), description.value.trim(), location.value?.latitude, location.value?.longitude)
                    vm.submitWaterReport(request, photos.toList()) { reason.value = ""; description.value = ""; photos.clear() }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !s.waterReportSending && reason.value.isNotBlank() && description.value.isNotBlank(),
            ) { Text("Meldung senden") }
        }
    }
}
