/*
 * Tests the backup features against an in-memory database. It covers the JSON and SQL dumps built
 * from its rows, the file name and feedback text of an export run, and the gap level and monthly
 * success count reported about backups.
 */
package org.dortador.project.backup

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.createRepositories
import org.dortador.project.sync.SyncRunEntry
import org.dortador.project.sync.SyncTrigger
import org.dortador.project.ui.backup.BackupFormat
import org.dortador.project.ui.backup.BackupExports
import org.dortador.project.ui.backup.BackupGapLevel
import org.dortador.project.ui.backup.computeRealGap
import org.dortador.project.ui.backup.successesThisMonth
import org.dortador.project.ui.wall.WallDraft
import org.dortador.project.ui.wall.createWallCard
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BackupExportTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own empty in-memory
     * database.
     */
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))

    @Test
    fun `the JSON and SQL backups hold the database's rows`() = runBlocking {
        createWallCard(repos, WallDraft(body = "L'idée d'aujourd'hui"))
        val json = Json.parseToJsonElement(buildBackupJson(repos.db)).jsonObject
        val wall = json.getValue("entities").jsonObject.getValue("wall_card").jsonArray
        assertEquals("L'idée d'aujourd'hui", wall.single().jsonObject.getValue("body").jsonPrimitive.content)

        val sql = buildBackupSql(repos.db)
        // Each apostrophe is doubled in the expected SQL, which is how an SQL string literal
        // escapes a single quote.
        assertTrue(sql.lines().any { it.startsWith("INSERT INTO \"wall_card\"") && "'L''idée d''aujourd''hui'" in it })
    }

    @Test
    fun `an export names a dated file and reports the written path, or a cancel`() {
        var asked = ""
        // The first lambda records the proposed name and returns a path built from it. The second
        // returns null, and the SQL run below reports that as a cancel.
        val exports = BackupExports({ name -> asked = name; "/tmp/$name" }, { null })
        val feedback = exports.run(BackupFormat.Json)
        assertEquals("Sauvegarde JSON :\n/tmp/$asked", feedback)
        // The name must contain no colon, so a time stamp in it stays valid on file systems that
        // reject colons.
        assertTrue(asked.startsWith("tedd-backup-") && asked.endsWith(".json") && ':' !in asked)
        assertEquals("Export annulé", exports.run(BackupFormat.Sql))
    }

    @Test
    fun `the gap warns only past 48 hours and counts this month's useful runs`() {
        val hour = 3_600_000L
        val now = 1_780_000_000_000L
        assertEquals(BackupGapLevel.Ok, computeRealGap(false, null, now).level)
        assertEquals(BackupGapLevel.Info, computeRealGap(true, null, now).level)
        // Exactly 48 hours still gives Info and 49 gives Warning, so the threshold is strictly
        // more than 48 hours. With false as the first argument, no last run still gives Ok.
        assertEquals(BackupGapLevel.Info, computeRealGap(true, now - 48 * hour, now).level)
        assertEquals(BackupGapLevel.Warning, computeRealGap(true, now - 49 * hour, now).level)

        fun run(at: Long, ok: Boolean, pushed: Int) =
            SyncRunEntry("r$at", at, at + 10, ok, SyncTrigger.Manual, pushed)
        val lastMonth = now - 40 * 24 * hour
        // Of the four runs, only the two at now count: the success that pushed 0 and the failure
        // that pushed 3. The failure that pushed 0 and last month's success are left out, which
        // gives 2.
        assertEquals(2, successesThisMonth(listOf(run(now, true, 0), run(now, false, 3), run(now, false, 0), run(lastMonth, true, 5)), now))
    }
}
