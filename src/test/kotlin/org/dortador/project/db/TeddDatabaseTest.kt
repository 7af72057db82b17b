package org.dortador.project.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.valriza.db.TeddDatabase
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.dortador.project.finance.FinanceScheduler

class TeddDatabaseTest {
    private val dir: File = Files.createTempDirectory("tedd-db").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    private fun open(name: String = "tedd.db"): TeddRepositories =
        createRepositories(DatabaseDriverFactory(File(dir, name).path))

    /** table -> its column names, read back from SQLite. */
    private fun shape(driver: SqlDriver): Map<String, Set<String>> {
        // Names starting with sqlite_ belong to SQLite's own internal tables and are left out.
        val tables = driver.executeQuery(null, "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'", { c ->
            val out = mutableListOf<String>()
            while (c.next().value) out += c.getString(0)!!
            QueryResult.Value(out)
        }, 0).value
        return tables.associateWith { t ->
            driver.executeQuery(null, "PRAGMA table_info($t)", { c ->
                val cols = mutableSetOf<String>()
                while (c.next().value) cols += c.getString(1)!!
                QueryResult.Value(cols)
            }, 0).value
        }
    }

    /**
     * This driver is opened without a schema, so it creates nothing and only inspects what the
     * file holds.
     */
    private fun driverOf(path: File) = JdbcSqliteDriver("jdbc:sqlite:${path.path}")

    @Test
    fun freshFileGetsTheWholeSchemaAndTheQueriesRun() = runBlocking {
        val repos = open()
        val shape = shape(driverOf(File(dir, "tedd.db")))
        assertTrue("start_date" in shape.getValue("milestone"))
        assertTrue("start_date" in shape.getValue("task"))
        assertTrue("time_block" in shape)
        // Every select the ladder and the focus timeline read runs on the fresh file.
        assertEquals(emptyList(), repos.milestones.observeAll().first())
        assertEquals(emptyList(), repos.tasks.observeAll().first())
        assertEquals(emptyList(), repos.timeBlocks.observeDay("2026-05-22").first())
    }

    @Test
    fun olderFileIsBroughtUpToTheSchemaAndKeepsItsRows() = runBlocking {
        val old = File(dir, "old.db")
        driverOf(old).use { d ->
            TeddDatabase.Schema.create(d)
            // The older file is built from the current schema minus both start_date columns and
            // the time_block table.
            d.execute(null, "ALTER TABLE milestone DROP COLUMN start_date", 0)
            d.execute(null, "ALTER TABLE task DROP COLUMN start_date", 0)
            d.execute(null, "DROP TABLE time_block", 0)
            // This row is written before the upgrade and must survive it.
            d.execute(null, "INSERT INTO objective(id, title, created_at, updated_at) VALUES ('o1', 'Ancien', 1, 1)", 0)
        }
        val repos = open("old.db")
        open("fresh.db")
        // After the upgrade, old.db must have exactly the tables and columns of a fresh file,
        // compared as maps of column-name sets.
        assertEquals(shape(driverOf(File(dir, "fresh.db"))), shape(driverOf(old)))
        assertEquals(listOf("Ancien"), repos.objectives.observeAll().first().map { it.title })
    }

    @Test
    fun milestoneAndTaskDatesAreWrittenAndReadBack() = runBlocking {
        val repos = open()
        val obj = repos.objectives.create("Courir un marathon")
        val ms = repos.milestones.create(obj, "Base", deadline = "2026-04-15", startDate = "2026-02-01")
        val t = repos.tasks.create(ParentKind.Milestone, "Sortie longue", ms)
        // The start date comes first and the due date second, which is how the assertion below
        // reads them.
        repos.tasks.setDates(t, "2026-03-01", "2026-03-08")
        val step = repos.milestones.observeByObjective(obj).first().single()
        assertEquals("2026-02-01" to "2026-04-15", step.start_date to step.deadline)
        val task = repos.tasks.observeByMilestone(ms).first().single()
        assertEquals("2026-03-01" to "2026-03-08", task.start_date to task.due_date)
    }

    @Test
    fun completingARecurringTaskMovesItToTheNextOccurrence() = runBlocking {
        val repos = open()
        val t = repos.tasks.create(ParentKind.Standalone, "Arroser", dueDate = "2031-01-31", recurrence = "monthly")
        // markDone returns true and leaves a monthly task pending, with its due date moved one
        // month on. A due date on the 31st is clamped to the 28th.
        assertTrue(repos.tasks.markDone(t))
        val task = repos.tasks.observeById(t).first()!!
        assertEquals("2031-02-28" to "pending", task.due_date to task.status)
    }

    @Test
    fun timeBlocksAreSnappedStoredAndDeleted() = runBlocking {
        val repos = open()
        val id = repos.timeBlocks.create("2026-05-22", 601, 662, "  Écriture ")
        val block = repos.timeBlocks.observeDay("2026-05-22").first().single()
        // Minute 601 becomes 600, minute 662 becomes 660, and the title is trimmed.
        assertEquals(Triple(600L, 660L, "Écriture"), Triple(block.start_min, block.end_min, block.title))
        repos.timeBlocks.softDelete(id)
        // After softDelete, observeDay no longer returns the block.
        assertEquals(emptyList(), repos.timeBlocks.observeDay("2026-05-22").first())
    }

    @Test
    fun anExpenseItemFinishedTwiceIsChargedOnce() = runBlocking {
        val repos = open()
        val acc = repos.financeAccounts.create("Courant", "checking", "XOF", 100_000, "wallet", "#6366F1")
        val list = repos.expenseLists.createList("Courses")
        repos.expenseLists.createItem(list, "Riz", 5_000)
        val item = repos.expenseLists.observeItems(list).first().single()
        // The second markDone with the same amount must not charge again: 100 000 minus a single
        // charge of 4 800 leaves 95 200.
        repos.expenseLists.markDone(item, 4_800, acc, "2026-03-05", "Riz")
        repos.expenseLists.markDone(item, 4_800, acc, "2026-03-05", "Riz")
        assertEquals(95_200L, repos.financeAccounts.observeById(acc).first()!!.balance)
    }

    @Test
    fun aMapCreatedForASkillKeepsOneRootWhenRefreshedFromIt() = runBlocking {
        val repos = open()
        val map = repos.mindMaps.create("Piano", skillId = repos.skills.create("Piano"))
        // Refreshing a map that was created for a skill must leave exactly one node without a
        // parent.
        repos.mindMaps.refreshFromSkill(map)
        assertEquals(1, repos.mindMaps.nodes(map).count { it.parent_id == null })
    }

    @Test
    fun dueExpenseListIsResetAndItsNextDateAdvanced() = runBlocking {
        val repos = open()
        val list = repos.expenseLists.createList("Courses")
        repos.expenseLists.setRecurrence(list, "monthly", "reset", "2026-01-31")
        repos.expenseLists.createItem(list, "Riz", 5_000, actual = 4_800, isDone = true)
        // The next reset lies before the run day, so runDue resets the list. The date steps
        // monthly from the 31st to the 28th in February, stays on the 28th, and ends at the first
        // such date after the run day.
        FinanceScheduler.runDue(repos, today = "2026-03-05")
        assertEquals("2026-03-28", repos.expenseLists.observeAll().first().single { it.id == list }.next_reset_date)
        // The reset also clears the item's done flag.
        assertEquals(0L, repos.expenseLists.observeItems(list).first().single().is_done)
    }

    @Test
    fun startSequenceSeedsOnceAndReadsProfileAndPrefs() = runBlocking {
        val repos = open()
        repos.loadInitialPrefs()
        repos.prepareDatabase()
        // A profile must be readable once the database is prepared.
        assertTrue(repos.loadInitialProfile() != null)
        repos.runMigrations()
        repos.seedDefaults()
        val seeded = repos.objectives.observeAll().first().size
        assertTrue(seeded > 0)
        // A second seedDefaults must leave the number of objectives unchanged.
        repos.seedDefaults()
        assertEquals(seeded, repos.objectives.observeAll().first().size)
    }
}
