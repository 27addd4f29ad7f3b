/*
 * Body holding one push token to register or remove for the logged-in user.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class PushDeviceRequest(val token: String)
