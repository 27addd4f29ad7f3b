/*
 * Immutable user record; name parts and email may be null, displayName may not.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class UserDto(
    val id: Long,
    val username: String,
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val displayName: String
)
