/*
 * Checks that typedQuery returns the text after an unclosed [[ up to the caret, and that complete
 * closes the link and puts the caret after it.
 */
package org.dortador.project.ui.notes

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class NoteLinksTest {
    @Test
    fun `a link being typed is completed into a closed link`() {
        val text = "voir [[Cib"
        assertEquals("Cib", NoteLinks.typedQuery(text, text.length))
        val edit = NoteLinks.complete(text, text.length, "Cible")
        assertEquals("voir [[Cible]]", edit.text)
        assertEquals(edit.text.length, edit.start)
        assertNull(NoteLinks.typedQuery(edit.text, edit.start))
    }
}
