/*
 * Draws the water at index i of items as a full-width padded card; a tap goes through a remembered
 * WaterClick, and the body comes from WaterCardContent with the shared sortMode and
 * currentLocation states.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.ralvirel.schoenebeck.fischereiaufsicht.data.WaterDto

internal class DirectoryWaterItem(
    private val items: List<WaterDto>,
    private val onWaterClick: (WaterDto) -> Unit,
    private val sortMode: MutableState<*>,
    private val currentLocation: MutableState<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie within items, or get throws IndexOutOfBoundsException.
        val water = items[i]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clickable(onClick = remember(onWaterClick, water) { WaterClick(onWaterClick, water) }),
        ) {
            WaterCardContent(water, sortMode, currentLocation)
        }
    }
}
