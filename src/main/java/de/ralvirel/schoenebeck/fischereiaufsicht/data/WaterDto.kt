/*
 * Describes one water, where only number and name are required non-null strings. Every field from
 * geometry onward defaults to null and can be omitted.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class WaterDto(
    val id: Long?,
    val number: String,
    val name: String,
    val type: String?,
    val areaHa: Double?,
    val latitude: Double?,
    val longitude: Double?,
    val geometry: GeoJsonGeometryDto? = null,
    val boatAllowed: Boolean? = null,
    val accessible: Boolean? = null,
    val trollingAllowed: Boolean? = null,
    val fishSpecies: String? = null,
    val remarks: String? = null,
    val district: String? = null
)
