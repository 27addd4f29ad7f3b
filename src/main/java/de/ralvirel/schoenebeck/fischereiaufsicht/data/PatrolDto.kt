package de.ralvirel.schoenebeck.fischereiaufsicht.data

/**
 * Daten eines Aufsichtseinsatzes.
 */
data class PatrolDto(
  val id: Long,
  val userId: Long,
  val startedAt: String,
  val endedAt: String?,
  val licensePlate: String?,
  val odometerStart: Double?,
  val odometerEnd: Double?,
  val durationMinutes: Int,
  val distanceKm: Double?,
  val kmRate: Double?,
  val note: String?,
  val status: String,
)
