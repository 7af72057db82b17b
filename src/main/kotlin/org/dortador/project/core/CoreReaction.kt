package org.dortador.project.core

/** Une réaction : son genre, son message et son décalage. */
data class CoreReaction(
    val kind: String,
    val message: String,
    val offset: Long,
)
