package org.dortador.project.server

/**
 * Exception carrying a numeric [status] and an error [code] along with its message.
 */
class ServerException(
    val status: Int,
    val code: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
