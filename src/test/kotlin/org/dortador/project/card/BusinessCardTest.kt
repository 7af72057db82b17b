/*
 * Tests the business card's vCard text, its reading back from the preferences store, and how plain
 * text decodes into a card.
 */
package org.dortador.project.card

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.createRepositories

class BusinessCardTest {
    /**
     * Holds the file database of one test instance, and is deleted after each test.
     */
    private val dir: File = Files.createTempDirectory("tedd-card").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    @Test
    fun vCardSplitsTheNameAndEscapesCommas() {
        val card = BusinessCard(name = "Jean Paul Martin", organization = "Atelier, Bamako", email = "jp@exemple.org", location = "Ségou")
        val v = card.toVCard()
        assertTrue(v.startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\n"))
        assertTrue("FN:Jean Paul Martin\r\n" in v)
        // The last word becomes the family name and the other words the given names, in vCard's N
        // order of family;given.
        assertTrue("N:Martin;Jean Paul\r\n" in v)
        assertTrue("ORG:Atelier\\, Bamako\r\n" in v)
        // Only the locality, the fourth of the seven ADR components, is filled.
        assertTrue("ADR:;;;Ségou;;;\r\n" in v)
        assertTrue(v.endsWith("END:VCARD\r\n"))
    }

    @Test
    fun theOldCardIsReadBackFromThePreferences() = runBlocking {
        val repos = createRepositories(DatabaseDriverFactory(File(dir, "tedd.db").path))
        val old = BusinessCard(name = "Awa", phone = "+223 70 00 00 00")
        // The card is written in its encoded form under PREF_KEY, and loadLegacy must return a
        // card equal to the original.
        repos.preferences.set(BusinessCard.PREF_KEY, BusinessCard.encode(old))
        assertEquals(old, BusinessCard.loadLegacy(repos.preferences))
    }

    @Test
    fun textThatIsNotACardBecomesTheTagline() {
        assertEquals(BusinessCard(tagline = "Ourse joueuse"), BusinessCard.decode("Ourse joueuse"))
        // Blank text decodes to an empty card, not to a blank tagline.
        assertTrue(BusinessCard.decode("  ").isEmpty)
    }
}
