/*
 * Carries one nullable odometer value for ending a patrol.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

data class EndPatrolRequest(val odometerEnd: Double?)
