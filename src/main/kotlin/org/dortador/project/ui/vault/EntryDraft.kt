package org.dortador.project.ui.vault

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valriza.db.Keychain_item
import org.dortador.project.vault.VaultEntry
import org.dortador.project.vault.VaultFormat

/** Draft for the entry editor. */
class EntryDraft(val row: Keychain_item?, initial: VaultEntry) {
    /** True for an entry not yet stored. */
    val isNew: Boolean get() = row == null

    /**
     * Fields are read from initial once at construction; edits go to snapshot state, so readers
     * recompose.
     */
    var title by mutableStateOf(initial.title)
    var username by mutableStateOf(initial.username)
    var secret by mutableStateOf(initial.secret)
    var url by mutableStateOf(initial.url)
    var notes by mutableStateOf(initial.notes)
    var content by mutableStateOf(initial.content)
    var format by mutableStateOf(VaultFormat.of(initial.format))

    // pasted text also sets the format guessed from it; typed text keeps what the user chose
    fun paste(text: String) {
        content = text
        format = VaultFormat.guess(text)
    }

    /**
     * Secret and content stay untrimmed; with empty content the format is stored empty, so a stale
     * choice is dropped.
     */
    fun toEntry() = VaultEntry(
        title.trim(), username.trim(), secret, url.trim(), notes.trim(),
        content = content,
        format = if (content.isEmpty()) "" else format.key,
    )
}
