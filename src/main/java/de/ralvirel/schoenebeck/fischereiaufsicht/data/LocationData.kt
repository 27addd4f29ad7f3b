/*
 * Holds a latitude and longitude pair, either of which may be null.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class LocationData(
    val latitude: Double?,
    val longitude: Double?
)
