/*
 * Draws one inspection photo as a lazy-list item, looking up the entry at the given index and
 * loading its URL with Coil's AsyncImage.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.ralvirel.schoenebeck.fischereiaufsicht.data.InspectionPhotoDto

internal class InspectionDetailPhotoItem(
    private val items: List<InspectionPhotoDto>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must come from this same list.
        val dto = items[index]
        // Fills the width at 180 to 420 dp high and crops any overflow; clipping after padding
        // rounds the image, not the gap around it.
        AsyncImage(
            model = dto.url,
            contentDescription = "Kontrollfoto",
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 180.dp, max = 420.dp)
                .padding(vertical = 5.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop,
        )
    }
}
