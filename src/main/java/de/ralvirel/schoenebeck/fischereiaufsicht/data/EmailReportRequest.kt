/*
 * Body for both report email endpoints; a null email is omitted by Gson.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class EmailReportRequest(
    val month: String,
    val email: String? = null
)
