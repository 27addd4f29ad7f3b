/*
 * Renders one recent-inspections list entry: the item at the given index becomes a
 * RecentInspectionRow with a divider below it, and clicking the row writes that item into the
 * shared selected state.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.ralvirel.schoenebeck.fischereiaufsicht.data.InspectionDto

class RecentInspectionsHomeItemContent(
    private val items: List<Any?>,
    private val selected: MutableState<InspectionDto?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An item that is not an InspectionDto throws ClassCastException here.
        val dto = items[index] as InspectionDto
        RecentInspectionRow(
            inspection = dto,
            onClick = {
                selected.value = dto
            },
        )
        HorizontalDivider()
    }
}
