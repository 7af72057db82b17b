/*
 * Checks matchCommands over three commands, one of them in SEARCH_GROUP with a badge. A blank
 * query hides the search entry and keeps the others in order. Query words match accent-folded
 * labels and badges in any order and any letter case.
 */
package org.dortador.project.ui

import kotlin.test.Test
import kotlin.test.assertEquals

/** The palette's search: accent-folded words in any order, results hidden without a query. */
class TeddCommandPaletteTest {
    private val commands = listOf(
        TeddCommand(title = "Aller à Finance", section = "Aller à", icon = "finance", onRun = {}),
        TeddCommand(title = "Écrire une note", section = "Actions", icon = "edit", onRun = {}),
        TeddCommand(title = "Réviser l'école", section = SEARCH_GROUP, icon = "notes", badge = "Note", onRun = {}),
    )

    @Test
    fun emptyQueryHidesSearchResults() {
        // A query of spaces counts as empty, so the SEARCH_GROUP entry is dropped and the other
        // two stay in their original order.
        assertEquals(listOf("Aller à Finance", "Écrire une note"), matchCommands(commands, "  ").map { it.label })
    }

    @Test
    fun wordsMatchFoldedLabelAndBadgeInAnyOrder() {
        // "note" matches the badge "Note" and "ECOLE" matches the folded "école"; "Écrire une
        // note" also has "note" but fails on "ecole".
        assertEquals(listOf("Réviser l'école"), matchCommands(commands, "note ECOLE").map { it.label })
        assertEquals(listOf("Écrire une note"), matchCommands(commands, "ecrire").map { it.label })
    }
}
