/*
 * Keeps one VaultModel per repository set and copies the observed keychains and the selected
 * keychain's items into it on every recomposition. Items depend on the selection, so they are read
 * after the keychains.
 */
package org.dortador.project.ui.vault

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.flow.flowOf
import org.dortador.project.db.TeddRepositories

/**
 * Ricorda il [VaultModel] per [repos] e lo aggiorna con i portachiavi osservati
 * e con gli elementi del portachiavi selezionato.
 */
@Composable
fun rememberVaultModel(repos: TeddRepositories): VaultModel {
    val scope = rememberCoroutineScope()
    val model = remember(repos) { VaultModel(repos, scope) }

    // Remembering the flow keeps one collection alive across recompositions. The initial null
    // keeps loaded false until the first emission.
    val keychains by remember(repos) { repos.keychains.observeKeychains() }
        .collectAsState(initial = null)
    model.keychains = keychains ?: emptyList()
    model.loaded = keychains != null

    val selectedId = model.selectedKeychain?.id
    val items by remember(repos, selectedId) {
        // With no selection, or a null flow from observeItems, items fall back to an empty list.
        if (selectedId == null) flowOf(emptyList())
        else repos.keychains.observeItems(selectedId) ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    model.items = items

    return model
}
