/*
 * Lists the person recorded on an inspection under a "Person" heading, then opens the
 * "Festgestellte Vergehen" section; a null person or blank field falls back to "–".
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.ralvirel.schoenebeck.fischereiaufsicht.data.InspectionDto

internal class InspectionPersonContent(private val inspection: InspectionDto) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DetailSection("Person")
        val person = inspection.person
        // Null or blank parts are dropped before joining, so firstName "Anna" with a blank
        // lastName gives "Anna" without a trailing space.
        val name = listOfNotNull(
            person?.firstName?.takeIf { it.isNotBlank() },
            person?.lastName?.takeIf { it.isNotBlank() },
        ).joinToString(" ")
        DetailLine("Name", name.ifBlank { "–" })
        // Street with number forms one part and postal code with city the other; an empty part is
        // dropped, so only city "Musterstadt" yields "Musterstadt" with no stray comma.
        val addressLine = listOfNotNull(
            listOfNotNull(
                person?.street?.takeIf { it.isNotBlank() },
                person?.houseNumber?.takeIf { it.isNotBlank() },
            ).joinToString(" ").takeIf { it.isNotBlank() },
            listOfNotNull(
                person?.postalCode?.takeIf { it.isNotBlank() },
                person?.city?.takeIf { it.isNotBlank() },
            ).joinToString(" ").takeIf { it.isNotBlank() },
        ).joinToString(", ")
        DetailLine("Anschrift", addressLine.ifBlank { "–" })
        // Unlike the other lines, the phone line is left out entirely when null or blank instead
        // of showing a dash.
        person?.phone?.takeIf { it.isNotBlank() }?.let { DetailLine("Telefon", it) }
        DetailLine("Verein", person?.club?.takeIf { it.isNotBlank() } ?: "–")
        DetailSection("Festgestellte Vergehen")
    }
}
