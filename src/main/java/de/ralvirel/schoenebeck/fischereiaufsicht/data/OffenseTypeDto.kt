/*
 * Holds an offense type with a required id and name and an optional code.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class OffenseTypeDto(
    val id: Long,
    val code: String?,
    val name: String
)
