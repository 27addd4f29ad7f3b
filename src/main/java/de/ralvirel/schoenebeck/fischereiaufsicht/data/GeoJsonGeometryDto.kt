/*
 * Holds a GeoJSON geometry; coordinates stay untyped because GeoJSON nests them to different
 * depths per type.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class GeoJsonGeometryDto(
    val type: String = "",
    val coordinates: List<Any>? = null
)
