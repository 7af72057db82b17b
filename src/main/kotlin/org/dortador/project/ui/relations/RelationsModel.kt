package org.dortador.project.ui.relations

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valriza.db.Relation_vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.dortador.project.db.TeddRepositories
import org.dortador.project.relations.RelationCodec
import org.dortador.project.relations.RelationData
import org.dortador.project.vault.Vault
import org.dortador.project.vault.VaultCipher

/** Registers [key] for [vaultId] in [RelationSession]. */
fun openRelationsForPreview(vaultId: String, key: String) {
    // Overwrites any earlier key, so each vault keeps only one pending key.
    RelationSession.keys[vaultId] = key
}

/**
 * État et actions du module Relationnel (UI Compose).
 *
 * La clé d'un coffre déverrouillé vit dans la mémoire de l'app ([RelationSession]) ;
 * les entrées sont scellées avec cette clé avant d'être enregistrées.
 *
 * @property repos Couche d'accès aux données de l'app.
 * @property scope Scope de coroutine dans lequel les actions sont lancées.
 */
class RelationsModel(
    private val repos: TeddRepositories,
    private val scope: CoroutineScope,
) {
    /** Vrai pendant une opération asynchrone en cours. */
    var busy by mutableStateOf(false)
        private set

    /** Libellé de la dernière erreur d'action (par ex. mot de passe incorrect). */
    var error by mutableStateOf<String?>(null)

    /** Clé du coffre s'il est déverrouillé dans cette app. */
    fun keyOf(vault: Relation_vault?): String? =
        if (vault == null) null else RelationSession.keys[vault.id]

    // ------------------------------------------------------------- mot secret appareil

    /** Clé de déverrouillage « zéro mot de passe » de cet appareil, créée au premier besoin
     *  puis réutilisée pour tous les coffres sans phrase. */
    private suspend fun deviceSecret(): String {
        // The first call generates and persists the secret. Later calls return the stored value,
        // so every auto vault on this device shares it.
        repos.preferences.get(KEY_DEVICE_SECRET)?.let { return it }
        val secret = VaultCipher.newKey()
        repos.preferences.set(KEY_DEVICE_SECRET, secret)
        return secret
    }

    // ------------------------------------------------------------- coffres

    /** Crée un coffre et le déverrouille dans cette app. Sans phrase secrète, déverrouillé
     *  automatiquement sur cet appareil ; déverrouillable ailleurs en saisissant la même phrase. */
    fun create(passphrase: String) {
        // Calls made while another action runs are dropped, not queued. The finally block clears
        // busy even if the action throws.
        if (busy) return
        busy = true; error = null
        scope.launch {
            try {
                val auto = passphrase.isBlank()
                val secret = if (auto) deviceSecret() else passphrase
                // Key derivation runs off the main thread, so the UI keeps responding.
                val v = withContext(Dispatchers.Default) { Vault.create(secret, auto = auto) }
                val id = repos.relations.createVault(v.wrappedKey, v.kdf)
                // The key is cached only after the row exists, because sessions are indexed by the
                // database id.
                RelationSession.keys[id] = v.key
            } finally { busy = false }
        }
    }

    /** Déverrouille un coffre par sa phrase secrète, ou par le secret de cet appareil
     *  s'il a été créé sans phrase. */
    fun unlock(vault: Relation_vault, passphrase: String) {
        if (busy) return
        busy = true; error = null
        scope.launch {
            try {
                // The mode comes from the stored kdf, not from the input, so the typed phrase is
                // ignored for auto vaults.
                val auto = Vault.isAuto(vault.kdf)
                val secret = if (auto) deviceSecret() else passphrase
                val key = withContext(Dispatchers.Default) {
                    Vault.unlock(secret, vault.wrapped_key, vault.kdf)
                }
                // A failed unlock of an auto vault means this device's stored secret differs from
                // the one it was created with. A failed phrase vault simply means a wrong phrase.
                if (key == null) {
                    error = if (auto)
                        "Créé sans phrase sur un autre appareil, ce coffre ne s'ouvre que là-bas. " +
                            "Ouvre-le sur cet appareil-là et protège-le par une phrase : il s'ouvrira ici aussi."
                    else "Phrase secrète incorrecte."
                } else RelationSession.keys[vault.id] = key
            } finally { busy = false }
        }
    }

    /** Verrouille un coffre (oublie la clé en mémoire). */
    fun lock(vault: Relation_vault) { RelationSession.keys.remove(vault.id) }

    // ------------------------------------------------------------- protection

    /** Protège un coffre sans phrase par une **phrase secrète** (réécriture de l'enveloppe
     *  de clé) : le coffre s'ouvrira alors ailleurs. [done] est invoqué en cas de succès. */
    fun protect(vault: Relation_vault, passphrase: String, done: () -> Unit) {
        val key = keyOf(vault) ?: return
        // Returns silently when the vault is locked, another action is running or the phrase is
        // blank. In those cases `done` is never called.
        if (busy || passphrase.isBlank()) return
        busy = true
        scope.launch {
            try {
                val (wrapped, kdf) = withContext(Dispatchers.Default) {
                    Vault.rewrap(key, passphrase)
                }
                repos.relations.rewrap(vault.id, wrapped, kdf)
                done()
            } finally { busy = false }
        }
    }

    // ------------------------------------------------------------- entrées

    /** Scelle [data] (clé du coffre en mémoire) puis l'ajoute (id null) ou remplace
     *  l'entrée [id], puis passe l'id enregistré à `then`. */
    fun save(vault: Relation_vault, data: RelationData, id: String? = null, then: (String) -> Unit = {}) {
        // A locked vault makes this a silent no-op: nothing is saved and `then` is not called.
        // There is no busy guard, so saves can overlap.
        val key = keyOf(vault) ?: return
        scope.launch {
            val ciphertext = withContext(Dispatchers.Default) { RelationCodec.seal(key, data) }
            if (id != null) {
                repos.relations.updateItem(id, ciphertext)
                then(id)
            } else {
                // `addItem` returns the new id, which is handed to `then`.
                then(repos.relations.addItem(vault.id, ciphertext))
            }
        }
    }

    /** Supprime des entrées. */
    fun delete(ids: Collection<String>) {
        scope.launch { repos.relations.deleteItems(ids) }
    }

    private companion object {
        /** Clé de préférence du secret « zéro mot de passe » de cet appareil. */
        const val KEY_DEVICE_SECRET = "vault.device_secret"
    }
}
