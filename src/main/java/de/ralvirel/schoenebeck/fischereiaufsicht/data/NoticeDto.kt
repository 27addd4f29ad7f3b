/*
 * Holds one notice; if not given, priority defaults to "NORMAL", both validity bounds to null, and
 * isRead to false.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class NoticeDto(
    val id: Long,
    val title: String,
    val message: String,
    val priority: String = "NORMAL",
    val valid_from: String? = null,
    val valid_until: String? = null,
    val isRead: Boolean = false
)
