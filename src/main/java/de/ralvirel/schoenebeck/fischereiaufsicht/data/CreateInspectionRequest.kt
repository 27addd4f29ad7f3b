/*
 * Body of ApiService.createInspection; Gson leaves null fields such as person or offenses out by
 * default.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class CreateInspectionRequest(
    val patrolId: Long,
    val waterNumber: String,
    val status: String,
    val fishingLicenseNumber: String?,
    val person: PersonData?,
    val location: LocationData?,
    val action: String?,
    val note: String?,
    val offenses: List<OffenseInput>?
)
