package org.dortador.project.sync

import com.valriza.db.TeddDatabase
import org.dortador.project.db.nowMillis
import org.dortador.project.server.ServerSession

/**
 * Pushes the given rows (kind, local id) to the server at once, outside the sync cycle, so that a
 * request naming them finds them there. Unknown ids are skipped; a refusal throws as in a push.
 */
suspend fun pushNow(db: TeddDatabase, session: ServerSession, rows: List<Pair<EntityKind, String>>) {
    val remote = RustRemoteStore(session, db)
    for ((kind, id) in rows) {
        val row = SyncEntityOps.selectAllForExport(kind, db).firstOrNull { it.id == id } ?: continue
        remote.push(kind, listOf(row))
        SyncEntityOps.markSynced(kind, db, row.id, row.updatedAt, nowMillis())
    }
}
