package org.dortador.project.sync

/**
 * One row as exchanged with a [RemoteStore]: the sync columns, then every other column of the row
 * in [payload] under its local column name. [receivedSeq] is the host's arrival order, when it has one.
 */
data class RemoteRow(
    val id: String,
    val updatedAt: Long,
    val isDeleted: Boolean,
    val deletedAt: Long?,
    val payload: Map<String, Any?>,
    val receivedSeq: Long? = null,
) {
    constructor(id: String, updatedAt: Long, isDeleted: Boolean, deletedAt: Long?, fields: Map<String, Any?>) :
        this(id, updatedAt, isDeleted, deletedAt, payload = fields)
}
