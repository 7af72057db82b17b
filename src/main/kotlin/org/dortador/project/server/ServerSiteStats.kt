/*
 * Holds site traffic counts for today, 7-day and 30-day windows, plus 30-day lists of pages,
 * referrers and downloads, as one serializable record.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

/**
 * Property names serve unchanged as the serialized keys, and because every property has a default,
 * absent keys decode to zero or an empty list.
 */
@Serializable
data class ServerSiteStats(
    val views_today: Long = 0,
    val views_7d: Long = 0,
    val views_30d: Long = 0,
    val visitors_today: Long = 0,
    val visitors_7d: Long = 0,
    val visitors_30d: Long = 0,
    val top_pages_30d: List<ServerPageViews> = emptyList(),
    val referrers_30d: List<ServerPageViews> = emptyList(),
    val app_views_30d: Long = 0,
    val app_visitors_30d: Long = 0,
    val downloads_30d: List<ServerPageViews> = emptyList()
)
