/*
 * Emits the top of an inspection's detail view inside a lazy list: a back button beside the title,
 * the "Kontrolle" section with water and time, a result row, and the fishing licence line. The
 * result row builds its label-and-value layout by hand so an icon can sit before the value. All
 * content is read from the inspection and ok passed at construction; nothing is kept as state
 * between recompositions.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.ralvirel.schoenebeck.fischereiaufsicht.data.InspectionDto

/**
 * Header, inspection data and result row for one inspection. Only ok picks the icon, tint and
 * result text; nothing in inspection is consulted for that.
 */
internal class InspectionResultItem(
    private val inspection: InspectionDto,
    private val back: () -> Unit,
    private val ok: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // back is passed straight through, so what leaving the view does is left entirely to
            // the caller.
            TextButton(onClick = back) { Text("Zurück") }
            Text("Kontrolldetails", style = MaterialTheme.typography.titleLarge)
        }

        DetailSection("Kontrolle")
        // Shown as name with the number in parentheses, e.g. "Mühlensee (12)".
        DetailLine("Gewässer", "${inspection.waterName} (${inspection.waterNumber})")
        DetailLine("Zeitpunkt", formatInspectionDate(inspection.inspectedAt))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Ergebnis",
                modifier = Modifier.width(135.dp),
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
            )
            // contentDescription is null, so the icon is read as decorative; the text beside it
            // carries the result.
            Icon(
                imageVector = if (ok) Icons.Filled.CheckCircle else Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (ok) KavGreen else MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                if (ok) "Alles in Ordnung" else "Vergehen festgestellt",
                color = if (ok) KavGreen else MaterialTheme.colorScheme.error,
            )
        }

        // A null or blank licence number shows as "–", the same fallback the person lines use.
        DetailLine("Fischereischein", inspection.fishingLicenseNumber?.takeIf { it.isNotBlank() } ?: "–")
    }
}
