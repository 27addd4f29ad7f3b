/*
 * Pairs a report id with a saved flag; equality compares both.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class WaterReportCreated(
    val id: Long,
    val saved: Boolean
)
