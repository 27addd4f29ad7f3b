/*
 * Holds one inspection photo's id, attachment id and a URL that may be null.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class InspectionPhotoDto(
    val id: Long,
    val attachmentId: Long,
    val url: String?
)
