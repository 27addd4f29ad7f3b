/*
 * Person identifiers for a history lookup; the first four must be passed, even as null, while
 * address and phone default to null.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class HistoryRequest(
    val fishingLicenseNumber: String?,
    val firstName: String?,
    val lastName: String?,
    val postalCode: String?,
    val street: String? = null,
    val houseNumber: String? = null,
    val city: String? = null,
    val phone: String? = null
)
