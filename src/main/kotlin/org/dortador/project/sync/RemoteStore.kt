package org.dortador.project.sync

/**
 * The remote side of the sync engine: a host that stores every entity's rows. Implemented by
 * [SupabaseRemoteStore] (PostgREST, one table per [EntityKind]) and [RustRemoteStore] (TEDD server).
 */
interface RemoteStore {
    /** Rows per page of [pull] when the host pages on `receivedSeq`; null when it does not page. */
    val pullPageSize: Int? get() = null

    /** The rows of [entity] changed after the cursor [since]. */
    suspend fun pull(entity: EntityKind, since: Long): List<RemoteRow>

    /** Upserts [rows] of [entity] on the host. */
    suspend fun push(entity: EntityKind, rows: List<RemoteRow>)

    /** One read of every entity from a global cursor; null when the host only reads per entity. */
    suspend fun pullAll(since: Long): GlobalPull? = null

    /** The number of rows the host holds for [entity]; null when unknown. */
    suspend fun count(entity: EntityKind): Long? = null
}
