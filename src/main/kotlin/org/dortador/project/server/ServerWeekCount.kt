package org.dortador.project.server

import kotlinx.serialization.Serializable

/** New accounts in one week; [week_start] is the ISO date (yyyy-MM-dd) of its Monday. */
@Serializable
data class ServerWeekCount(
    val week_start: String,
    val accounts: Long,
)
