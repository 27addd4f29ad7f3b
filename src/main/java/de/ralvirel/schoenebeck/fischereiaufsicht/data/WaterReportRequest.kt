/*
 * Holds a water number, reason and description; both coordinates may be null.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class WaterReportRequest(
    val waterNumber: String,
    val reason: String,
    val description: String,
    val latitude: Double?,
    val longitude: Double?
)
