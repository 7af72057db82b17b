/*
 * Exercises ResourcesModel for one skill on an in-memory database, with a server provider that
 * always returns null. Adding, renaming, reordering, trashing and restoring run on a private scope
 * and are settled, then reload copies the active and trashed resources into the model. The last
 * test covers the reindex path when no server is available.
 */
package org.dortador.project.ui.skills

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.createRepositories
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ResourcesModelTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val skillId = runBlocking { repos.skills.create("Python") }
    private val model = ResourcesModel(repos.skillResources, skillId, scope) { null }

    private suspend fun settle() = scope.coroutineContext.job.children.forEach { it.join() }

    /** Reloads the lists the section observes, as rememberResourcesModel does. */
    private suspend fun reload() {
        model.resources = repos.skillResources.observeBySkill(skillId).first()
        model.trash = repos.skillResources.observeTrash(skillId).first()
    }

    @Test
    fun `a link and a text are added, renamed, reordered, trashed and restored`() = runBlocking {
        model.openAdd(AddMode.Link)
        // The title is filled from the URL's host, with the www prefix and the path dropped.
        model.onUrl("https://www.python.org/doc")
        assertEquals("python.org", model.title)
        model.submit()
        settle(); reload()
        assertNull(model.adding)
        model.openAdd(AddMode.Text)
        model.onBody("# Notes\n- boucles")
        model.submit()
        settle(); reload()
        assertEquals(2, model.resources.size)

        val link = model.resources.first { it.origin == "link" }
        model.startRename(link)
        model.renameText = "Documentation"
        // confirmRename writes renameText as the new title and clears renaming.
        model.confirmRename()
        settle(); reload()
        assertNull(model.renaming)
        assertEquals("Documentation", model.resources.first { it.id == link.id }.title)

        val firstId = model.resources.first().id
        // With two resources, moving the first one down puts it last.
        model.moveDown(model.resources.first())
        settle(); reload()
        assertEquals(firstId, model.resources.last().id)

        // Deleting moves the resource to the trash list instead of removing it, which is what lets
        // restore bring it back.
        model.delete(model.resources.first { it.id == link.id })
        settle(); reload()
        assertEquals(listOf(link.id), model.trash.map { it.id })
        model.restore(model.trash.single())
        settle(); reload()
        assertEquals(2, model.resources.size)
    }

    @Test
    fun `reindexing without a server says to connect`() = runBlocking {
        model.openAdd(AddMode.Link)
        model.onUrl("https://example.org")
        model.submit()
        settle(); reload()
        // The notice is set synchronously, so no settle comes before the check.
        model.reindex(model.resources.single())
        assertEquals("Connecte-toi au serveur pour relancer l'analyse.", model.notice)
    }
}
