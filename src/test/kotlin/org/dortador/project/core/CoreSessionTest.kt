/*
 * Runs CoreSession and the native core bridge end to end, with a native library found through
 * jna.library.path, which is set before any test. Sessions launch their work on the scope they are
 * given, so tests wait for that job's children before reading the session's state. An in-memory
 * journal plays the shared server between two devices during synchronisation. A child JVM with an
 * empty library path runs main to check the fallback to local mode.
 */
package org.dortador.project.core

import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.io.TempDir
import uniffi.tedd_ffi.TeddFfiException

private const val USER = "1ebb51ce-dca7-49b5-b657-401e32ca348d"

/** Le journal partagé d'un serveur, en mémoire : offsets globaux, doublons refusés par event_id. */
private class MemoryJournal : CoreJournalTransport {
    /**
     * Rows are kept in arrival order, and a row's global offset is its index plus one.
     */
    val rows = mutableListOf<Pair<String, String>>()

    /**
     * An envelope whose event_id is already stored is dropped and gets no record. New envelopes
     * get the next offsets in order, so publishing to an empty journal gives offsets 1, 2 and so
     * on.
     */
    override suspend fun publish(envelopes: List<String>): List<String> =
        envelopes.filter { env -> rows.none { it.first == jsonField(env, "event_id") } }
            .map { env -> rows.add(jsonField(env, "event_id")!! to env); record(rows.size, env) }

    /**
     * fetchAfter(0) returns every row, and fetchAfter(1) skips the first, because offsets start at
     * 1.
     */
    override suspend fun fetchAfter(after: Long): List<String> =
        rows.withIndex().filter { it.index + 1 > after }.map { record(it.index + 1, it.value.second) }

    /**
     * The envelope is inserted as raw JSON, so it must already be a JSON object.
     */
    private fun record(offset: Int, env: String) = """{"global_offset":$offset,"envelope":$env}"""
}

/**
 * toList takes the children that exist now, so coroutines launched afterwards are not awaited.
 * That is why the tests call settle after each session call.
 */
private suspend fun Job.settle() = children.toList().joinAll()

/** CoreSession over the stand-in library (stubs/tedd_ffi/build, built by `make -C stubs/tedd_ffi`). */
class CoreSessionTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun pointJnaAtStub() {
            // JNA reads this path when the library is first loaded, which happens once per JVM, so
            // it must be set before any test opens the core.
            System.setProperty("jna.library.path", File("stubs/tedd_ffi/build").absolutePath)
        }
    }

    @Test
    fun `a recorded focus run gives a reaction, the skill hours and a recommendation, kept on disk`(@TempDir dir: Path) = runBlocking {
        // The session launches into this job, so settle can wait on its children. Because it is a
        // SupervisorJob, one failing child does not cancel the others.
        val job = SupervisorJob()
        val session = CoreSession(openTeddCore(dir.toString(), "desktop"), CoroutineScope(job), "desktop")
        assertTrue(session.local)
        session.start("afternoon", "moderate", 0, true)
        job.settle()
        session.record(USER, CoreFacts.competenceCreated("skill-piano", "Piano", "Musique"))
        job.settle()
        session.record(USER, CoreFacts.focusCompleted("skill-piano", "Gammes", 5400, ""))
        job.settle()
        // The Today screen starts the session again on each visit: the reactions shown stay.
        session.start("afternoon", "moderate", 0, true)
        job.settle()

        // 5400 seconds of focus become 1.5 hours on the skill.
        assertEquals(1.5, session.snapshot.value!!.competenceOf("skill-piano")!!.heures)
        assertEquals("SocraticPrompt", session.reactions.value.first().kind)
        assertNotNull(session.recommendation.value)
        session.bridge!!.close()
        // Reopening the same directory after close must read back the two recorded facts from
        // disk.
        assertEquals(2L, openTeddCore(dir.toString(), "desktop")!!.eventCount())
    }

    @Test
    fun `a reviewed card is scheduled with the core's Leitner intervals`(@TempDir dir: Path) = runBlocking {
        val session = CoreSession(openTeddCore(dir.toString(), "desktop"), CoroutineScope(SupervisorJob()))
        val intervals = session.bridge!!.leitnerIntervals()
        val card = session.recordAndRead(USER, CoreFacts.flashcardReviewed("card-1", null, true))!!.revisions["card-1"]!!
        // A correct first review puts the card in box 2 with the second interval. The forgotten
        // review below drops it back to the first interval and counts one lapse.
        assertEquals(2, card.case)
        assertEquals(intervals[1], card.intervalleJours)
        val forgotten = session.recordAndRead(USER, CoreFacts.flashcardReviewed("card-1", null, false))!!.revisions["card-1"]!!
        assertEquals(intervals[0], forgotten.intervalleJours)
        assertEquals(1L, forgotten.oublis)
    }

    @Test
    fun `synchronize carries the journal to another device once`(@TempDir dir: Path) = runBlocking {
        val server = MemoryJournal()
        val scope = CoroutineScope(SupervisorJob())
        val a = CoreSession(openTeddCore("$dir/a", "desk-a"), scope, "desk-a").apply { setTransport(server) }
        val b = CoreSession(openTeddCore("$dir/b", "desk-b"), scope, "desk-b").apply { setTransport(server) }
        a.recordAndRead(USER, CoreFacts.expenseLogged("e1", 12.5, "EUR", "Livres", false, "envie"))

        // A pushes its one fact, B pulls it and folds it into its snapshot, and B's second sync
        // pulls nothing. B therefore holds exactly one event.
        assertEquals(1, a.syncNow()!!.pushed)
        assertEquals(1, b.syncNow()!!.pulled)
        assertEquals(12.5, b.snapshot.value!!.finance.totalDepense)
        assertEquals(0, b.syncNow()!!.pulled)
        assertEquals(1L, b.eventCount())
    }

    @Test
    fun `core errors reach Kotlin, an invalid fact and a failing transport`(@TempDir dir: Path) = runBlocking {
        val bridge = openTeddCore(dir.toString(), "desktop")!!
        // Text that is not JSON must come back as TeddFfiException through the call status.
        assertFailsWith<TeddFfiException> { bridge.appendEvent(USER, "pas du JSON") }
        val broken = object : CoreJournalTransport {
            override suspend fun publish(envelopes: List<String>) = envelopes
            // The transport's exception passes through the native synchronize and surfaces as
            // TeddFfiException with its message kept.
            override suspend fun fetchAfter(after: Long): List<String> = error("serveur injoignable")
        }
        val e = assertFailsWith<TeddFfiException> { bridge.synchronize(broken) }
        assertTrue("serveur injoignable" in e.message!!)
    }

    @Test
    fun `without the library openTeddCore gives null and the session stays in local mode`() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val empty = kotlin.io.path.createTempDirectory()
        // A new JVM is needed because the library loads once per process. This one gets an empty
        // directory as its library path and runs main below.
        val process = ProcessBuilder(
            java, "-cp", System.getProperty("java.class.path"), "-Djna.library.path=$empty",
            "org.dortador.project.core.CoreSessionTestKt",
        ).redirectErrorStream(true).start()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        // The last output line is main's print: local mode, no bridge, zero events and a null
        // result from recordAndRead.
        assertEquals("local null 0 null", process.inputStream.bufferedReader().readText().trim().lines().last())
    }
}

/** Run in a JVM where the library cannot be found (see the last test). */
fun main() = runBlocking {
    val dir = kotlin.io.path.createTempDirectory().toFile()
    val session = CoreSession(openTeddCore(dir.path, "desktop"), CoroutineScope(SupervisorJob()), "desktop")
    session.record(USER, CoreFacts.habitValidated("eau"))
    // Prints the mode, the bridge, the event count and the recordAndRead result on one line, which
    // the parent test compares.
    println("${if (session.available) "noyau" else "local"} ${session.bridge} ${session.eventCount()} ${session.recordAndRead(USER, CoreFacts.habitValidated("eau"))}")
}
