package org.dortador.project.sync

import com.valriza.db.TeddDatabase
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerSession

/**
 * File bytes are moved through signed URLs.
 * Uploading a file the server reports as already uploaded is treated as success.
 */
class FileTransfer(
    private val db: TeddDatabase,
    private val session: ServerSession,
) {
    /**
     * Concurrent calls run one after another, so two passes never upload the same queue at once.
     */
    private val uploading = Mutex()

    /** Returns the number of files uploaded. */
    suspend fun uploadPending(): Int = uploading.withLock {
        var uploaded = 0
        for (attachment in db.attachmentQueries.selectToUpload().executeAsList()) {
            // Attachments with no stored blob are skipped and not counted.
            val bytes = db.fileBlobQueries.selectById(attachment.id).executeAsOneOrNull() ?: continue
            val serverId = serverId(attachment.id)

            // A failure at any of the three steps skips this file without stopping the loop, and
            // it is not counted. An "already_uploaded" error at any step counts as success.
            val outcome = runCatching {
                val target = session.authed { api, token -> api.fileUploadUrl(token, serverId) }
                session.authed { api, _ -> api.putSigned(target.url, bytes, attachment.mime_type) }
                session.authed { api, token -> api.fileComplete(token, serverId) }
            }.recoverCatching { error ->
                if (error is ServerException && error.code == "already_uploaded") Unit else throw error
            }

            if (outcome.isSuccess) {
                uploaded++
            }
        }
        uploaded
    }

    suspend fun download(id: String): ByteArray {
        // Uses the same id mapping as upload, so both address the same server file.
        val serverId = serverId(id)
        val target = session.authed { api, token -> api.fileDownloadUrl(token, serverId) }
        return session.authed { api, _ -> api.getSigned(target.url) }
    }

    /**
     * UUID ids are sent lowercased; any other local id is mapped through [ServerIds.derive].
     */
    private fun serverId(localId: String): String =
        if (ServerIds.isUuid(localId)) localId.lowercase() else ServerIds.derive(localId)
}
