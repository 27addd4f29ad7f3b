/*
 * One inspection record linking patrol, user, water, person, location, offenses and photos;
 * HistoryResponse returns a list of these as its matches.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class InspectionDto(
    val id: Long,
    val patrolId: Long,
    val userId: Long,
    val inspectedAt: String,
    val waterNumber: String,
    val waterName: String,
    val status: String,
    val fishingLicenseNumber: String?,
    val person: PersonData?,
    val location: LocationData?,
    val action: String?,
    val note: String?,
    val offenses: List<OffenseDto>?,
    val photos: List<InspectionPhotoDto>? = null,
    val matchedFields: List<String>? = null
)
