/*
 * Holds an offense's id, type id, code, name and remark, every one nullable.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class OffenseDto(
    val id: Long?,
    val offense_type_id: Long?,
    val offense_code: String?,
    val offense_name: String?,
    val remark: String?
)
