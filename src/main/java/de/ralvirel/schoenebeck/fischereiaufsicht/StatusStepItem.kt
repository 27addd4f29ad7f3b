/*
 * Renders the person-data step of a form as one lazy-list item: name, address and phone fields, a
 * button that starts the history check, the match details and a club picker. The class keeps no
 * state of its own. Each value comes in from the caller and each edit goes back through the
 * matching setter, so typed text shows only once the caller recomposes with the new value. The
 * dropdown's expanded flag is the one shared MutableState; it is read here and handed on to the
 * club menu.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.ralvirel.schoenebeck.fischereiaufsicht.data.HistoryResponse

/**
 * Most values come with a setter. license, check, history and clubs are only read, while expanded
 * is written directly.
 */
internal class StatusStepItem(
    private val phone: String,
    private val setPhone: (String) -> Unit,
    private val license: String,
    private val first: String,
    private val last: String,
    private val check: () -> Unit,
    private val history: HistoryResponse,
    private val club: String,
    private val otherClub: String,
    private val setOtherClub: (String) -> Unit,
    private val setFirst: (String) -> Unit,
    private val setLast: (String) -> Unit,
    private val street: String,
    private val setStreet: (String) -> Unit,
    private val nr: String,
    private val setNr: (String) -> Unit,
    private val zip: String,
    private val setZip: (String) -> Unit,
    private val city: String,
    private val setCity: (String) -> Unit,
    private val expanded: MutableState<Boolean>,
    private val clubs: List<String>,
    private val setClub: (String) -> Unit,
) {
    @Composable
    @OptIn(ExperimentalMaterial3Api::class)
    operator fun LazyItemScope.invoke() {
        Text("Personendaten", style = MaterialTheme.typography.titleMedium)
        // The weighted fields split whatever width is left after the fixed-width fields and the 6
        // dp spacer.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Field("Vorname", first, setFirst, Modifier.weight(1f))
            Spacer(Modifier.width(6.dp))
            Field("Name", last, setLast, Modifier.weight(1f))
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Field("Straße", street, setStreet, Modifier.weight(1f))
            Spacer(Modifier.width(6.dp))
            Field("Nr.", nr, setNr, Modifier.width(90.dp))
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Field("PLZ", zip, setZip, Modifier.width(110.dp))
            Spacer(Modifier.width(6.dp))
            Field("Ort", city, setCity, Modifier.weight(1f))
        }
        // The check button below counts only the digits of this value, so "+49 391 12" gives 7
        // digits and enables it even with a blank license and blank names.
        Field("Telefon", phone, setPhone)
        // A license, a full name or a phone number with at least six digits is needed for the check
        OutlinedButton(
            check, Modifier.fillMaxWidth(), enabled =
                (license.isNotBlank() || !(first.isBlank() || last.isBlank()))
                        || phone.filter { it.isDigit() }.length >= 6
        ) { Text("Historie prüfen") }
        HistoryMatchDetails(history)
        // The toggle ignores the Boolean the menu box passes in and flips the current value
        // instead; remember keeps the same lambda instance across recompositions.
        val onExpandedChange = remember { { _: Boolean -> expanded.value = !expanded.value } }
        ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = onExpandedChange) {
            StatusStepClubMenu(club, expanded, clubs, setClub)
        }
        // Choosing "Sonstige" reveals a free-text field for an external club. For any other club,
        // otherClub keeps its value but is not shown.
        if (club == "Sonstige") {
            Field("Externer Verein", otherClub, setOtherClub)
        }
    }
}
