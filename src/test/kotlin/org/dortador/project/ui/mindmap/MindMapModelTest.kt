/*
 * Checks MindMapModel's map building, reparenting, undo, collapse memory and note links against an
 * in-memory database. The model refreshes its nodes and maps from database observers running in
 * the shared scope. The tests therefore poll with until for the state they expect instead of
 * joining jobs. The scope is cancelled after each test to stop those observers.
 */
package org.dortador.project.ui.mindmap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.createRepositories
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MindMapModelTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val model = MindMapModel(repos, scope)

    @AfterTest
    fun stop() = scope.cancel()

    /** The model observes the database; waits until what it shows meets [cond]. */
    private suspend fun until(cond: suspend () -> Boolean) = withTimeout(10_000) {
        // Polls every 20 ms; if cond is still false after 10 000 ms, withTimeout throws and the
        // test fails.
        while (!cond()) delay(20)
    }

    /**
     * Throws if no node has that text, so call it only once the node is loaded.
     */
    private fun node(text: String) = model.nodes.first { it.text == text }

    private suspend fun templateMap(): Unit {
        model.createFromTemplate("Livre", listOf("Idée", "Arguments"))
        // The root plus two branches makes three nodes; the map must also be loaded before tests
        // use root or openMapId.
        until { model.nodes.size == 3 && model.map != null }
    }

    @Test
    fun `a map from a template opens with its branches`() = runBlocking {
        templateMap()
        val root = model.root!!
        assertEquals("Livre", root.text)
        assertEquals(setOf("Idée", "Arguments"), model.nodes.filter { it.parent_id == root.id }.map { it.text }.toSet())
        assertTrue(model.maps.any { it.id == model.openMapId })
    }

    @Test
    fun `dragging a node onto another reparents it, and a cycle is refused`() = runBlocking {
        templateMap()
        val idea = node("Idée").id
        model.reparent(node("Arguments").id, idea)
        until { node("Arguments").parent_id == idea }
        var refused = false
        // Putting Idée under its own child Arguments would form a cycle, so the refusal callback
        // runs and Idée keeps the root as its parent.
        model.reparent(idea, node("Arguments").id) { refused = true }
        until { refused }
        assertEquals(model.root!!.id, node("Idée").parent_id)
    }

    @Test
    fun `a deleted branch comes back with undo`() = runBlocking {
        templateMap()
        val idea = node("Idée").id
        model.reparent(node("Arguments").id, idea)
        until { node("Arguments").parent_id == idea }
        model.deleteNode(idea)
        // Deleting Idée also removes Arguments beneath it, leaving only the root, and keeps the
        // deletion for undo.
        until { model.nodes.size == 1 && model.lastDeletion != null }
        model.undoDeletion()
        until { model.nodes.size == 3 }
        assertEquals(idea, node("Arguments").parent_id)
    }

    @Test
    fun `a collapsed node stays collapsed when the map is opened again`() = runBlocking {
        templateMap()
        val mapId = model.openMapId!!
        val idea = node("Idée").id
        model.addChild(idea)
        until { model.nodes.size == 4 }
        model.toggleCollapse(idea)
        // Collapsed node ids are stored in a preference keyed by the map id, which is how a new
        // model opening the same map gets them back.
        until { repos.preferences.get("mindmap.collapsed.$mapId")?.contains(idea) == true }

        val again = MindMapModel(repos, scope)
        again.open(mapId)
        until { idea in again.collapsed }
    }

    @Test
    fun `notes written in a node or attached to it show on the node`() = runBlocking {
        templateMap()
        val idea = node("Idée").id
        var created: String? = null
        model.newInlineNote(idea) { created = it }
        until { created != null && model.inlineNotes(idea).any { it.id == created } }

        val other = repos.notes.create(org.dortador.project.db.ParentKind.Standalone, "à lier", title = "Lecture")
        model.attachNote(idea, other)
        until { model.attachedNotes(idea).any { it.id == other } }
        model.detachNote(idea, other)
        until { model.attachedNotes(idea).isEmpty() }
    }
}
