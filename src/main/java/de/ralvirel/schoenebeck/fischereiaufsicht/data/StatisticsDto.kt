package de.ralvirel.schoenebeck.fischereiaufsicht.data

/**
 * Aufsichts-Statistik über einen Zeitraum.
 */
data class StatisticsDto(
    val from: String,
    val to: String,
    val patrols: Int,
    val controlledWaters: Int,
    val inspectedAnglers: Int,
    val offenses: Int,
    val distanceKm: Double,
    val durationMinutes: Int
)
