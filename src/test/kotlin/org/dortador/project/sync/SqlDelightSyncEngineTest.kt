/*
 * Runs the sync engine for two in-memory databases against one shared MemoryRemote, checking that
 * rows cross in both directions and how the pull cursor advances. MemoryRemote's push stores rows
 * by id, so a later push of the same id replaces the earlier row, and by default stamps each row
 * with a rising receivedSeq. Its pull returns rows past the cursor, sorted, and cut to
 * pullPageSize when paging on receivedSeq; when withSeq is false, it filters on updatedAt and
 * returns everything in one list. For the Organization kind, each cursor value it is asked for is
 * recorded in pulls, so a test can assert the exact sequence of calls.
 */
package org.dortador.project.sync

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.valriza.db.TeddDatabase
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The sync engine between two local databases through one remote store. */
class SqlDelightSyncEngineTest {

    /** A remote that keeps what is pushed; it numbers each write (receivedSeq) unless [withSeq] is false. */
    private class MemoryRemote(override val pullPageSize: Int? = null, private val withSeq: Boolean = true) : RemoteStore {
        val rows = mutableMapOf<EntityKind, MutableMap<String, RemoteRow>>()
        val pulls = mutableListOf<Long>()
        private var seq = 0L

        override suspend fun push(entity: EntityKind, rows: List<RemoteRow>) {
            val table = this.rows.getOrPut(entity) { mutableMapOf() }
            // ++seq gives the first pushed row 1, the next 2, and so on; copy replaces whatever
            // receivedSeq the engine sent.
            rows.forEach { table[it.id] = it.copy(receivedSeq = if (withSeq) ++seq else null) }
        }

        override suspend fun pull(entity: EntityKind, since: Long): List<RemoteRow> {
            // Only Organization pulls are recorded, so cursors for other kinds that sync() also
            // pulls do not appear in the list.
            if (entity == EntityKind.Organization) pulls += since
            val all = rows[entity]?.values.orEmpty()
            // This branch ignores pullPageSize and returns every newer row in one list, ordered by
            // updatedAt.
            if (!withSeq) return all.filter { it.updatedAt > since }.sortedBy { it.updatedAt }
            // The !! holds because, when withSeq is true, push gave every stored row a
            // receivedSeq.
            val page = all.filter { it.receivedSeq!! > since }.sortedBy { it.receivedSeq }
            return pullPageSize?.let { page.take(it) } ?: page
        }
    }

    private fun database(): TeddDatabase {
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
        TeddDatabase.Schema.create(driver)
        return TeddDatabase(driver)
    }

    /**
     * A fixed clock at 5,000 keeps any time the engine reads the same on every run.
     */
    private fun engine(db: TeddDatabase, remote: RemoteStore) = SqlDelightSyncEngine(db, remote, Clock { 5_000L })

    /**
     * The same at value is passed for both of the last two columns.
     */
    private fun TeddDatabase.addOrganization(id: String, name: String, at: Long) =
        organizationQueries.insert(id, name, null, "#123456", "home", 0L, at, at)

    @Test
    fun rowsWrittenOnOneDeviceReachTheOtherBothWays() = runBlocking {
        val remote = MemoryRemote()
        val a = database()
        val b = database()
        a.addOrganization("o1", "Maison", 1_000L)

        assertEquals(SyncResult.Success, engine(a, remote).sync())
        // After a successful push, selectDirty finds no Organization rows left to send.
        assertTrue(SyncEntityOps.selectDirty(EntityKind.Organization, a).isEmpty(), "pushed rows are marked synced")
        assertEquals(SyncResult.Success, engine(b, remote).sync())
        assertEquals("Maison", b.organizationQueries.selectById("o1").executeAsOne().name)

        b.addOrganization("o2", "Travail", 2_000L)
        // b pushes o2; a's next sync then pulls it from the remote.
        engine(b, remote).sync()
        engine(a, remote).sync()
        assertEquals("Travail", a.organizationQueries.selectById("o2").executeAsOne().name)
        // The pulled row is applied as synced, so it is not sent back.
        assertTrue(SyncEntityOps.selectDirty(EntityKind.Organization, a).isEmpty())
    }

    @Test
    fun pullPagesOnReceivedSeqWhileThePagesAreFull() = runBlocking {
        val remote = MemoryRemote(pullPageSize = 1)
        val a = database()
        a.addOrganization("o1", "Maison", 1_000L)
        a.addOrganization("o2", "Travail", 2_000L)
        engine(a, remote).sync()
        remote.pulls.clear()

        val b = database()
        engine(b, remote).syncOnly(listOf(EntityKind.Organization))

        // With a page size of 1, and o1 and o2 stamped 1 and 2, the pull since 0 returns seq 1 (a
        // full page) and the pull since 1 returns seq 2 (full again). The pull since 2 returns
        // nothing, which ends the loop, giving the three cursors 0, 1 and 2.
        assertEquals(listOf(0L, 1L, 2L), remote.pulls)
        assertEquals(2, b.organizationQueries.selectAll().executeAsList().size)
    }

    @Test
    fun withoutReceivedSeqTheCursorFollowsUpdatedAtInOneCall() = runBlocking {
        val remote = MemoryRemote(pullPageSize = 1, withSeq = false)
        val a = database()
        a.addOrganization("o1", "Maison", 1_000L)
        a.addOrganization("o2", "Travail", 2_000L)
        engine(a, remote).sync()
        remote.pulls.clear()

        val b = database()
        // With no receivedSeq, this pull since 0 gets both rows at once, although the page size is
        // 1, and the cursor moves to the newest updatedAt, 2,000.
        engine(b, remote).syncOnly(listOf(EntityKind.Organization))
        engine(b, remote).syncOnly(listOf(EntityKind.Organization))

        // One call per sync, even though the page is "full"; the second starts after the newest updated_at.
        assertEquals(listOf(0L, 2_000L), remote.pulls)
        // Both rows arrived from the first call alone.
        assertEquals(2, b.organizationQueries.selectAll().executeAsList().size)
    }
}
