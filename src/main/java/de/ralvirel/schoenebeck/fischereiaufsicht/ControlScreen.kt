/*
 * Builds the patrol screens: the control tab that starts or ends a patrol and lists recent
 * inspections, a read-only view of one inspection, and the five-step wizard that collects water,
 * person, offenses, measure and photos before saving. Each screen reads the view model's state on
 * every composition and keeps form input in local remembered state. User actions go back to the
 * view model through its methods. A selected recent inspection or a saved result replaces the
 * whole screen with InspectionDetails through an early return. Small function objects and
 * extension composables carry the history check, list keys and club dropdown.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import de.ralvirel.schoenebeck.fischereiaufsicht.data.CreateInspectionRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.HistoryRequest
import de.ralvirel.schoenebeck.fischereiaufsicht.data.HistoryResponse
import de.ralvirel.schoenebeck.fischereiaufsicht.data.InspectionDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.LocationData
import de.ralvirel.schoenebeck.fischereiaufsicht.data.OffenseInput
import de.ralvirel.schoenebeck.fischereiaufsicht.data.PersonData

/**
 * Without a running patrol it shows plate and start odometer fields. Once a patrol runs it shows
 * that patrol's data, the end odometer field and the recent list. One km state serves both phases,
 * so it is cleared after starting and after ending.
 */
@Composable
fun ControlScreen(vm: AppViewModel, openWizard: () -> Unit) {
    val s = vm.state.value
    val patrol = s.runningPatrol
    // Held with remember only, so an opened detail view is lost on configuration change. Plate and
    // km use rememberSaveable and survive it.
    val selected = remember { mutableStateOf<InspectionDto?>(null) }
    val plate = rememberSaveable { mutableStateOf("") }
    val km = rememberSaveable { mutableStateOf("") }
    // Keyed on the patrol id, so the recent list reloads when a patrol starts or changes rather
    // than on every recomposition. With no patrol nothing is loaded.
    LaunchedEffect(patrol?.id) { if (patrol != null) vm.loadRecentInspections() }
    // A selected inspection replaces the whole list. Its back action clears the selection, which
    // brings the list back on the next composition.
    selected.value?.let { return InspectionDetails(it) { selected.value = null } }
    // Typed as List<Any?> because the index-based key and content-type helpers take Any?. The key
    // lambda casts each entry back to InspectionDto.
    val items: List<Any?> = s.recent
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Kontrollfahrt", style = MaterialTheme.typography.titleLarge) }
        if (patrol == null) {
            item { Field("Kennzeichen", plate.value, { plate.value = it }) }
            item { Field("Km-Stand Beginn", km.value, { km.value = it }) }
            item {
                // startPatrol gets the raw text of both fields. The trailing callback clears only
                // km when startPatrol invokes it, so the plate stays filled.
                Button({ vm.startPatrol(plate.value, km.value) { km.value = "" } }, Modifier.fillMaxWidth(), enabled = !s.loading) {
                    Text("Kontrollfahrt starten")
                }
            }
        } else {
            item {
                DetailLine("Beginn", formatInspectionDate(patrol.startedAt))
                DetailLine("Kennzeichen", patrol.licensePlate ?: "–")
                DetailLine("Km-Stand Beginn", patrol.odometerStart?.toString() ?: "–")
            }
            item { Field("Km-Stand Ende", km.value, { km.value = it }) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // km is cleared right after the call returns, whatever endPatrol does with the
                    // value.
                    OutlinedButton({ vm.endPatrol(km.value); km.value = "" }, enabled = !s.loading) { Text("Kontrollfahrt beenden") }
                    Button(openWizard) { Text("Neue Kontrolle") }
                }
            }
            item { DetailSection("Letzte Kontrollen") }
            // Rows are addressed by index. The key helper turns an index into that inspection's
            // id, so a row keeps its state when the list shifts, and every row gets the same null
            // content type. An id repeated in recent gives duplicate keys, which LazyColumn
            // rejects.
            items(
                items.size,
                key = RecentInspectionsHomeItemKey({ (it as InspectionDto).id }, items),
                contentType = RecentInspectionsHomeItemContentType(RecentInspectionsHomeNoContentType, items),
            ) { RecentInspectionsHomeItemContent(items, selected)(this, it) }
        }
    }
}

/**
 * The headline is the water name with its number in brackets. The second line joins the formatted
 * date and the trimmed full name with " · ", dropping a missing person and blank parts, so empty
 * names leave only the date. The trailing text counts offenses, or says no finding when the list
 * is null or empty.
 */
@Composable
fun RecentInspectionRow(inspection: InspectionDto, onClick: () -> Unit) {
    val person = inspection.person
    ListItem(
        headlineContent = { Text("${inspection.waterName} (${inspection.waterNumber})") },
        supportingContent = {
            Text(listOfNotNull(formatInspectionDate(inspection.inspectedAt), person?.let { "${it.firstName} ${it.lastName}".trim() })
                .filter { it.isNotBlank() }.joinToString(" · "))
        },
        trailingContent = { Text(if (inspection.offenses.isNullOrEmpty()) "ohne Befund" else "${inspection.offenses.size} Vergehen") },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * Lays out one inspection from top to bottom: result header with back action, person block, one
 * line per offense, then measure, note and photos. An offense label falls back to its code and
 * then to a dash, and a missing remark becomes empty text. The photos heading appears only when at
 * least one photo exists.
 */
@Composable
fun InspectionDetails(inspection: InspectionDto, back: () -> Unit) {
    val photos = inspection.photos.orEmpty()
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        // The header receives whether the inspection has no offenses, with a null list counted as
        // none.
        item { InspectionResultItem(inspection, back, inspection.offenses.isNullOrEmpty())(this) }
        item { InspectionPersonContent(inspection)(this) }
        items(inspection.offenses.orEmpty()) { DetailLine(it.offense_name ?: it.offense_code ?: "–", it.remark ?: "") }
        item {
            DetailSection("Maßnahme")
            DetailLine("Maßnahme", inspection.action ?: "–")
            DetailLine("Notiz", inspection.note ?: "–")
            if (photos.isNotEmpty()) DetailSection("Fotos")
        }
        items(photos.size) { InspectionDetailPhotoItem(photos)(this, it) }
    }
}

/**
 * Precondition: the state must hold a String, or the cast throws. Whitespace-only input becomes
 * null, so blank fields are sent as absent. For example, "  " gives null and " 123 " gives "123".
 */
private fun MutableState<*>.text(): String? = (value as String).trim().ifBlank { null }

/** Checks the history of the person in the wizard: licence, name, postal code, address, phone. */
internal fun checkWizardHistory(
    model: AppViewModel, license: MutableState<*>, first: MutableState<*>, last: MutableState<*>, zip: MutableState<*>,
    street: MutableState<*>, nr: MutableState<*>, city: MutableState<*>, phone: MutableState<*>,
) = model.checkHistory(
    HistoryRequest(license.text(), first.text(), last.text(), zip.text(), street.text(), nr.text(), city.text(), phone.text()),
)

/**
 * The wizard's placeholder response (count 0, no quality) renders nothing. A zero count with a
 * quality means a check ran and found nothing. Otherwise it shows count and quality, a red line
 * for a previous offense, and one small line per match with date, water and the comma-joined
 * matched fields.
 */
@Composable
fun HistoryMatchDetails(history: HistoryResponse) {
    if (history.count == 0 && history.matchQuality == null) return
    if (history.count == 0) return Text("Keine früheren Kontrollen gefunden.")
    Text("${history.count} frühere Kontrolle(n), Übereinstimmung: ${history.matchQuality ?: "–"}")
    if (history.previousOffenseFound) Text("Früheres Vergehen festgestellt!", color = MaterialTheme.colorScheme.error)
    history.matches.forEach { m ->
        Text("${formatInspectionDate(m.inspectedAt)} · ${m.waterName} · ${m.matchedFields.orEmpty().joinToString()}",
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Must be called inside an ExposedDropdownMenuBox, whose scope supplies menuAnchor and
 * ExposedDropdownMenu. The text field never edits, because its change handler is empty. The caller
 * owns expanded; this code only ever sets it back to false when the menu is dismissed or a club is
 * chosen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.StatusStepClubMenu(club: String, expanded: MutableState<Boolean>, clubs: List<String>, setClub: (String) -> Unit) {
    OutlinedTextField(
        club, {}, Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth(), readOnly = true,
        label = { Text("Verein") }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
    )
    ExposedDropdownMenu(expanded.value, { expanded.value = false }) {
        clubs.forEach { DropdownMenuItem(text = { Text(it) }, onClick = { setClub(it); expanded.value = false }) }
    }
}

/**
 * Status choices for step 2. The first entry is the wizard's default, and the chosen string is
 * sent as it stands.
 */
private val statuses = listOf("Mitglied", "Gastangler", "Ohne Erlaubnis")

/**
 * Every field lives in plain remember state, so leaving the wizard or rotating discards the input.
 * Next is enabled on every step only while a water is chosen and nothing is loading.
 */
@Composable
fun InspectionWizard(vm: AppViewModel, close: () -> Unit) {
    val s = vm.state.value
    // Steps run from 1 to 5. Back on step 1 closes instead of decrementing, and Next on step 5
    // saves instead of incrementing, so the value never leaves that range.
    val step = remember { mutableIntStateOf(1) }
    val water = remember { mutableStateOf("") }
    val status = remember { mutableStateOf(statuses[0]) }
    val license = remember { mutableStateOf("") }
    val first = remember { mutableStateOf("") }
    val last = remember { mutableStateOf("") }
    val zip = remember { mutableStateOf("") }
    val street = remember { mutableStateOf("") }
    val nr = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val club = remember { mutableStateOf("") }
    val otherClub = remember { mutableStateOf("") }
    val expanded = remember { mutableStateOf(false) }
    // Maps offense type id to remark. A present key marks the offense as chosen, and an empty
    // string means chosen without a remark.
    val offenses = remember { mutableStateMapOf<Long, String>() }
    val action = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val photos = remember { mutableStateListOf<Uri>() }
    val location = rememberCurrentLocation()
    val clubs = stringArrayResource(R.array.clubs).toList()
    // Keyed on Unit, so this runs once each time the wizard enters composition.
    LaunchedEffect(Unit) { vm.loadAssistantData() }
    // Once the view model holds a saved inspection, the wizard shows it instead of the steps.
    // Saved must be cleared before close, or reopening the wizard would land straight back on this
    // view.
    s.saved?.let { return InspectionDetails(it) { vm.clearSaved(); vm.clearHistory(); close() } }
    // Rebuilt on every composition. It holds the states themselves, so each call reads the field
    // text current at that moment.
    val check = InspectionWizardHistoryCheck(vm, license, first, last, zip, street, nr, city, phone)
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { Text("Kontrolle – Schritt ${step.intValue} von 5", style = MaterialTheme.typography.titleLarge) }
        s.error?.let { item { MessageCard(it, InspectionWizardClearErrorAction(vm)) } }
        when (step.intValue) {
            1 -> {
                item { DetailLine("Standort", location.value.label()) }
                // Single choice keyed by water number, so two waters sharing a number would both
                // appear chosen.
                items(s.waters) { w ->
                    Choice("${w.number} · ${w.name}", water.value == w.number) { water.value = w.number }
                }
            }
            2 -> {
                items(statuses) { Choice(it, status.value == it) { status.value = it } }
                item {
                    OutlinedTextField(
                        license.value, { license.value = it }, Modifier.fillMaxWidth(), label = { Text("Fischereischein-Nr.") },
                        singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { check() }),
                    )
                }
                item {
                    // StatusStepItem takes values and setters by position, so their order must
                    // follow its parameter list. A missing history falls back to the empty
                    // placeholder so that nothing renders before a check. The built content is
                    // invoked with this item's scope.
                    with(
                        StatusStepItem(
                            phone.value, { phone.value = it }, license.value, first.value, last.value, { check() },
                            s.history ?: HistoryResponse(false, 0, emptyList(), null), club.value, otherClub.value, { otherClub.value = it },
                            { first.value = it }, { last.value = it }, street.value, { street.value = it }, nr.value, { nr.value = it },
                            zip.value, { zip.value = it }, city.value, { city.value = it }, expanded, clubs, { club.value = it },
                        ),
                    ) { this@item.invoke() }
                }
            }
            // Tapping toggles the id in offenses. A chosen type gets its remark field directly
            // below it, and unchecking removes both the field and its text.
            3 -> items(s.offenseTypes) { t ->
                Choice(t.name, t.id in offenses, checkbox = true) { if (t.id in offenses) offenses.remove(t.id) else offenses[t.id] = "" }
                if (t.id in offenses) Field("Bemerkung zu ${t.name}", offenses[t.id].orEmpty(), { offenses[t.id] = it })
            }
            4 -> item {
                Field("Maßnahme", action.value, { action.value = it })
                Field("Notiz", note.value, { note.value = it })
            }
            else -> item { PhotoPicker(photos) }
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // On step 1 this closes the wizard; on later steps it goes back one step and keeps
                // all entered data.
                OutlinedButton({ if (step.intValue == 1) close() else step.intValue-- }, content = { InspectionWizardCancelBackLabel(step)(this) })
                // Steps 1 to 4 only advance; step 5 builds the request from the current values.
                // With no running patrol the id is 0. A blank licence, measure or note is sent as
                // null, and the club "Sonstige" is replaced by the free text. A missing position
                // gives no LocationData. Offense names are looked up by id and are null when the
                // type is unknown. photos.toList() hands over a separate list.
                Button(
                    onClick = {
                        if (step.intValue < 5) step.intValue++ else vm.saveInspection(
                            CreateInspectionRequest(
                                s.runningPatrol?.id ?: 0, water.value, status.value, license.value.ifBlank { null },
                                PersonData(first.value, last.value, street.value, nr.value, zip.value, city.value, phone.value,
                                    if (club.value == "Sonstige") otherClub.value else club.value),
                                location.value?.let { LocationData(it.latitude, it.longitude) }, action.value.ifBlank { null },
                                note.value.ifBlank { null },
                                offenses.map { (id, remark) -> OffenseInput(id, s.offenseTypes.firstOrNull { it.id == id }?.name, remark.ifBlank { null }) },
                            ),
                            photos.toList(),
                        ) {}
                    },
                    enabled = !s.loading && water.value.isNotBlank(),
                    content = { InspectionWizardSaveNextLabel(step)(this) },
                )
            }
        }
    }
}

/**
 * The whole row is clickable and calls the same onClick as its control. The checkbox therefore
 * ignores the value it is handed, and the toggling stays with the caller.
 */
@Composable
private fun Choice(text: String, chosen: Boolean, checkbox: Boolean = false, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        if (checkbox) Checkbox(chosen, { onClick() }) else RadioButton(chosen, onClick)
        Text(text)
    }
}
