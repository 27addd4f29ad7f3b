package de.ralvirel.schoenebeck.fischereiaufsicht.data

/**
 * Antwort auf einen Foto-Upload.
 */
data class PhotoUploadResponse(
    val id: Long,
    val attachmentId: Long,
    val url: String?
)
