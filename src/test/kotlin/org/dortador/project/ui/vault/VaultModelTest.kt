/*
 * Exercises VaultModel over an in-memory database: creating, locking and unlocking keychains,
 * editing and deleting entries, and generating secrets, plus a direct check of Vault passphrase
 * unwrapping. The model's actions launch work in the test's scope. settle waits for that work,
 * then copies keychains and items back into the model's fields, so each assertion about stored
 * state follows a settle call. Entries are read through openEntries, which gives an empty list
 * once the keychain is locked.
 */
package org.dortador.project.ui.vault

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.createRepositories
import org.dortador.project.vault.Vault
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class VaultModelTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val model = VaultModel(repos, scope)

    /** Waits for the model's writes, then feeds the stored rows back as rememberVaultModel does. */
    private suspend fun settle() {
        // Repeats the joins until no child is active, so a job started while earlier ones were
        // being joined is waited for too.
        while (scope.coroutineContext.job.children.any { it.isActive }) {
            scope.coroutineContext.job.children.forEach { it.join() }
        }
        model.keychains = repos.keychains.observeKeychains().first()
        model.loaded = true
        // Items are loaded only for the selected keychain; with none selected the list is emptied.
        model.items = model.selectedKeychain?.let { repos.keychains.observeItems(it.id).first() } ?: emptyList()
    }

    @Test
    fun `a keychain locks and opens only with its passphrase`() = runBlocking {
        model.create("Perso", "correct horse")
        settle()
        assertTrue(model.unlocked)
        model.newEntry()
        model.draft!!.title = "serveur"
        model.draft!!.secret = "s3cret"
        model.saveDraft()
        settle()
        model.lock()
        assertFalse(model.unlocked)
        assertEquals(emptyList(), model.openEntries())

        // A wrong passphrase leaves the keychain locked and sets an error. The right one then
        // clears that error, and the saved secret reads back.
        model.unlock("wrong horse")
        settle()
        assertFalse(model.unlocked)
        assertNotNull(model.error)

        model.unlock("correct horse")
        settle()
        assertTrue(model.unlocked)
        assertNull(model.error)
        assertEquals("s3cret", model.openEntries().single().entry.secret)
    }

    @Test
    fun `a too short passphrase is refused`() = runBlocking<Unit> {
        // A three-character passphrase makes create store no keychain and set an error. The other
        // tests show that an empty passphrase is accepted.
        model.create("Court", "abc")
        settle()
        assertTrue(model.keychains.isEmpty())
        assertNotNull(model.error)
    }

    @Test
    fun `editing an entry rewrites it and a pasted text guesses its format`() = runBlocking {
        model.create("Perso", "")
        settle()
        model.newEntryFrom("SELECT * FROM t")
        // The pasted SQL text gives the draft the sql format before anything is saved.
        assertEquals("sql", model.draft!!.toEntry().format)
        model.saveDraft()
        settle()
        // Editing the saved entry and saving again replaces it: one entry remains, with the new
        // title and the original content.
        model.edit(model.openEntries().single())
        model.draft!!.title = "requête"
        model.saveDraft()
        settle()
        val e = model.openEntries().single()
        assertEquals("requête", e.entry.title)
        assertEquals("SELECT * FROM t", e.entry.content)
    }

    @Test
    fun `an auto keychain reopens on this device and opens by passphrase once protected`() = runBlocking {
        // An empty passphrase makes an auto keychain, which unlock("") reopens. After protect,
        // unlock("") no longer opens it and only the new passphrase does.
        model.create("Auto", "")
        settle()
        assertTrue(model.selectedIsAuto)
        model.lock()
        model.unlock("")
        settle()
        assertTrue(model.unlocked)

        model.protect("long passphrase")
        settle()
        assertFalse(model.selectedIsAuto)
        model.lock()
        model.unlock("")
        settle()
        assertFalse(model.unlocked)
        model.unlock("long passphrase")
        settle()
        assertTrue(model.unlocked)
    }

    @Test
    fun `deleting an entry and a keychain removes them`() = runBlocking {
        model.create("Perso", "")
        settle()
        model.newEntry()
        model.saveDraft()
        settle()
        model.deleteItem(model.openEntries().single())
        settle()
        assertTrue(model.openEntries().isEmpty())
        model.deleteKeychain(model.selectedKeychain!!)
        settle()
        assertTrue(model.keychains.isEmpty())
    }

    @Test
    fun `a generated secret is 24 letters or digits`() {
        // Checks the length and that every character is a letter or digit.
        val s = model.generateSecret()
        assertEquals(24, s.length)
        assertTrue(s.all(Char::isLetterOrDigit))
    }

    @Test
    fun `unlockWithPassphrase refuses a wrong passphrase`() {
        // Uses 1000 iterations so key derivation stays quick. The right passphrase gives a 32-byte
        // key, and the wrong one must throw.
        val v = Vault.create("right passphrase", iterations = 1000)
        val key = Vault.unlockWithPassphrase(v.kdf, v.wrappedKey, "right passphrase")
        assertEquals(32, key.size)
        assertTrue(runCatching { Vault.unlockWithPassphrase(v.kdf, v.wrappedKey, "wrong passphrase") }.isFailure)
    }
}
