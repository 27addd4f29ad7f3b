package de.ralvirel.schoenebeck.fischereiaufsicht.data

/**
 * Anfrage zum Starten eines Einsatzes (Kennzeichen + Km-Stand, beide optional).
 */
data class StartPatrolRequest(
    val licensePlate: String?,
    val odometerStart: Double?
)
