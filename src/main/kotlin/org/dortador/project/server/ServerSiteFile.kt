package org.dortador.project.server

import kotlinx.serialization.Serializable

/**
 * 一个站点下的文件记录。
 */
@Serializable
data class ServerSiteFile(
    val id: String,
    val file_name: String,
    val mime_type: String = "",
    val size_bytes: Long = 0L,
    val created_at_ms: Long = 0L,
    val owner_kind: String = "",
    val owner_id: String = "",
    val owner_title: String? = null,
    val online: Boolean = false,
)
