/*
 * Bundles a token, its expiry kept as text, and a user record.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class LoginResponse(
    val token: String,
    val expiresAt: String,
    val user: UserDto
)
