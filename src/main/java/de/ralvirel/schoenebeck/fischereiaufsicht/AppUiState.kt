package de.ralvirel.schoenebeck.fischereiaufsicht

import de.ralvirel.schoenebeck.fischereiaufsicht.data.HistoryResponse
import de.ralvirel.schoenebeck.fischereiaufsicht.data.InspectionDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.NoticeDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.OffenseTypeDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.PatrolDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.StatisticsDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.UserDto
import de.ralvirel.schoenebeck.fischereiaufsicht.data.WaterDto

/**
 * Every field has a default, so AppUiState() is the state before startup ends: checkingSession is true,
 * nothing is loaded, and lists and sets are empty. Nullable fields hold null until a value exists,
 * and copy() changes single fields.
 */
data class AppUiState(
    val checkingSession: Boolean = true,
    val loading: Boolean = false,
    val user: UserDto? = null,
    val runningPatrol: PatrolDto? = null,
    val waters: List<WaterDto> = emptyList(),
    val offenseTypes: List<OffenseTypeDto> = emptyList(),
    val history: HistoryResponse? = null,
    val saved: InspectionDto? = null,
    val recent: List<InspectionDto> = emptyList(),
    val recentLoading: Boolean = false,
    val notices: List<NoticeDto> = emptyList(),
    val unreadNoticeIds: Set<Long> = emptySet(),
    val noticesLoading: Boolean = false,
    val waterReportSending: Boolean = false,
    val waterReportMessage: String? = null,
    val statistics: StatisticsDto? = null,
    val statsLoading: Boolean = false,
    val reportSending: Boolean = false,
    val reportMessage: String? = null,
    val error: String? = null,
)
