/*
 * Exercises RelationsModel with a file-backed database in a temporary directory, where creating,
 * unlocking, protecting and saving run in the background on a private scope. Instead of joining
 * jobs, each test polls with eventually until the awaited value appears. Unlocked keys live in
 * RelationSession.keys, and cleanUp clears them along with cancelling the scope and deleting the
 * directory, so no key outlives its test.
 */
package org.dortador.project.ui.relations

import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.createRepositories
import org.dortador.project.relations.PersonData
import org.dortador.project.relations.RelationBook
import org.dortador.project.vault.Vault

class RelationsModelTest {
    private val dir: File = Files.createTempDirectory("tedd-relations").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun cleanUp() {
        scope.cancel()
        RelationSession.keys.clear()
        dir.deleteRecursively()
    }

    /**
     * Calls read every 20 ms until it returns a non-null value and returns that value. withTimeout
     * ends the wait with a TimeoutCancellationException after 20 seconds. Lambdas that yield Unit
     * or null let it wait on a condition as well.
     */
    private suspend fun <T : Any> eventually(read: suspend () -> T?): T = withTimeout(20_000) {
        var v = read()
        while (v == null) { delay(20); v = read() }
        v
    }

    @Test
    fun aWrongPassphraseIsRefusedAndTheRightOneOpensThePeopleSavedBefore() = runBlocking {
        val repos = createRepositories(DatabaseDriverFactory(File(dir, "tedd.db").path))
        val model = RelationsModel(repos, scope)
        model.create("une phrase assez longue")
        val vault = eventually { repos.relations.observeVault().first() }
        eventually { model.keyOf(vault) }
        model.save(vault, PersonData(first = "Awa", since = "2026-01-01"))
        eventually { repos.relations.observeItems(vault.id).first().singleOrNull() }

        model.lock(vault)
        // Locking takes effect at once, since the key is checked right after the call with no
        // wait.
        assertNull(model.keyOf(vault))
        // Waits for busy to clear so the unlock does not start while the previous operation is
        // still running.
        eventually { if (model.busy) null else Unit }
        model.unlock(vault, "une autre phrase")
        eventually { model.error }
        assertNull(model.keyOf(vault))

        eventually { if (model.busy) null else Unit }
        model.unlock(vault, "une phrase assez longue")
        val key = eventually { model.keyOf(vault) }
        // Opening the book with the recovered key and the stored items shows that the right
        // passphrase gives back the person saved before locking.
        val book = RelationBook.open(key, repos.relations.observeItems(vault.id).first())
        assertEquals(listOf("Awa"), book.people.map { it.data.first })
    }

    @Test
    fun aDeviceVaultProtectedByAPassphraseOpensWithThatPassphrase() = runBlocking<Unit> {
        val repos = createRepositories(DatabaseDriverFactory(File(dir, "tedd.db").path))
        val model = RelationsModel(repos, scope)
        model.create("")
        val auto = eventually { repos.relations.observeVault().first() }
        eventually { model.keyOf(auto) }
        eventually { if (model.busy) null else Unit }
        // An empty passphrase gives a vault whose kdf Vault.isAuto accepts.
        assertTrue(Vault.isAuto(auto.kdf))

        val done = AtomicBoolean(false)
        // The flag is atomic because the callback can run on a Dispatchers.Default thread while
        // the test thread polls it.
        model.protect(auto, "une phrase assez longue") { done.set(true) }
        eventually { if (done.get()) Unit else null }
        val vault = repos.relations.observeVault().first()!!
        assertFalse(Vault.isAuto(vault.kdf))

        model.lock(vault)
        model.unlock(vault, "une phrase assez longue")
        eventually<String> { model.keyOf(vault) }
    }
}
