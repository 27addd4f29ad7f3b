/*
 * Carries an offense type id, name and remark as input, each nullable.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class OffenseInput(
    val offenseTypeId: Long?,
    val offenseName: String?,
    val remark: String?
)
