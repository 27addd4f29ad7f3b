/*
 * Result of a history lookup: a found flag, a count, the matching inspections and a quality label.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class HistoryResponse(
    val previousOffenseFound: Boolean,
    val count: Int,
    val matches: List<InspectionDto>,
    val matchQuality: String?
)
