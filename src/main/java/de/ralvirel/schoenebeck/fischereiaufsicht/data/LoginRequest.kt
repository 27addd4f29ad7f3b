/*
 * Username and password the app sends to log in.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class LoginRequest(
    val username: String,
    val password: String
)
