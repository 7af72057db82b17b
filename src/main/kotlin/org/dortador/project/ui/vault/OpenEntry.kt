package org.dortador.project.ui.vault

import com.valriza.db.Keychain_item
import org.dortador.project.vault.VaultEntry

/** The opened entry: its stored row plus its entry. */
class OpenEntry(val row: Keychain_item, val entry: VaultEntry)
