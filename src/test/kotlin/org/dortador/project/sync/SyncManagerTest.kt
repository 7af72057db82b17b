/*
 * Checks that a SyncManager, built while sync is enabled in the settings, pushes a row inserted
 * afterwards without any explicit sync call. The remote's pull returns nothing, so only the push
 * path is exercised. The test polls the remote until the row appears or 10 seconds pass, then
 * checks that the local row is no longer dirty.
 */
package org.dortador.project.sync

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.valriza.db.TeddDatabase
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.dortador.project.ui.AppSettings

/** The sync manager's background work, between a local database and a remote store. */
class SyncManagerTest {

    /** A remote that keeps what is pushed. */
    private class MemoryRemote : RemoteStore {
        val rows = mutableMapOf<EntityKind, MutableMap<String, RemoteRow>>()

        override suspend fun push(entity: EntityKind, rows: List<RemoteRow>) {
            // Pushes run on Default dispatcher threads while the test polls from its own thread,
            // so both sides lock the remote itself.
            synchronized(this) { rows.forEach { this.rows.getOrPut(entity) { mutableMapOf() }[it.id] = it } }
        }

        /**
         * Pull returns no rows, so nothing flows back into the local database.
         */
        override suspend fun pull(entity: EntityKind, since: Long): List<RemoteRow> = emptyList()
    }

    @Test
    fun aChangeMadeWhileSyncIsOnIsPushedWithoutASyncNow() = runBlocking {
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
        TeddDatabase.Schema.create(driver)
        val db = TeddDatabase(driver)
        val remote = MemoryRemote()
        val settings = AppSettings().apply { applySyncEnabled(true) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // liveTickMs is one hour, far beyond the 10-second wait, and the manager is not kept
            // in a variable because its work runs inside scope.
            SyncManager(db, SqlDelightSyncEngine(db, remote, Clock { 5_000L }), settings, scope, liveTickMs = 3_600_000L)
            db.organizationQueries.insert("o1", "Maison", null, "#123456", "home", 0L, 1_000L, 1_000L)

            // The check repeats every 50 ms; withTimeoutOrNull yields null after 10 s, so the
            // assertion below fails with its message instead of hanging.
            val pushed = withTimeoutOrNull(10_000L) {
                while (synchronized(remote) { remote.rows[EntityKind.Organization]?.get("o1") } == null) delay(50)
                true
            }
            assertEquals(true, pushed, "the new row reaches the remote on its own")
            assertTrue(SyncEntityOps.selectDirty(EntityKind.Organization, db).isEmpty(), "the pushed row is marked synced")
        } finally {
            // Cancelling in finally stops the manager's background work even when an assertion
            // above has failed.
            scope.cancel()
        }
    }
}
