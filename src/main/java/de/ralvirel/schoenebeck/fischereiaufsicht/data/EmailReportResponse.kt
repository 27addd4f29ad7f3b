/*
 * Reply of both report email endpoints; email and filename may be null.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class EmailReportResponse(
    val success: Boolean,
    val email: String?,
    val filename: String?
)
