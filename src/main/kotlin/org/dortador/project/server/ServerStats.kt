/*
 * Serializable statistics snapshot; the five Long counts are required when decoding, while site,
 * device and weekly signup data may be absent and fall back to defaults.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerStats(
    val site: ServerSiteStats? = null,
    val accounts: Long,
    val active_today: Long,
    val active_7d: Long,
    val active_30d: Long,
    val online_now: Long,
    val devices: List<ServerPlatformCount> = emptyList(),
    val signups_by_week: List<ServerWeekCount> = emptyList(),
)
