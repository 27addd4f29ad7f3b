/*
 * Holds the created pair plus an emailStatus string that may be null.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class WaterReportFinished(
    val id: Long,
    val saved: Boolean,
    val emailStatus: String?
)
