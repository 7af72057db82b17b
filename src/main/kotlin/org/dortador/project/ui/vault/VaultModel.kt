package org.dortador.project.ui.vault

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valriza.db.Keychain
import com.valriza.db.Keychain_item
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.vault.NewVault
import org.dortador.project.vault.Vault
import org.dortador.project.vault.VaultCipher
import org.dortador.project.vault.VaultEntry

/**
 * État + intentions du coffre : trousseaux verrouillables, entrées
 * chiffrées, générateur de mot de passe, recherche. Les données
 * passent par [repos], comme les autres modèles.
 */
class VaultModel(
    private val repos: TeddRepositories,
    private val scope: CoroutineScope,
) {
    var keychains by mutableStateOf<List<Keychain>>(emptyList())
    var loaded by mutableStateOf(false)
    var items by mutableStateOf<List<Keychain_item>>(emptyList())

    /** Clés déchiffrées des trousseaux déverrouillés, par id. Jamais persistées. */
    private val keys = mutableStateMapOf<String, String>()

    var selectedKeychainId by mutableStateOf<String?>(null)
    var selectedItemId by mutableStateOf<String?>(null)

    // États de formulaires :
    var creating by mutableStateOf(false) // création d'un trousseau
    var draft by mutableStateOf<EntryDraft?>(null) // formulaire d'entrée nouvelle/modifiée

    var search by mutableStateOf("")
    var busy by mutableStateOf(false)

    /**
     * Erreur de la dernière création ou du dernier déverrouillage
     * d'un trousseau.
     */
    var error by mutableStateOf<String?>(null)

    /** Barre de messages partagée (suppressions, protection). */
    val snackbar = TeddSnackbarState()

    // Suppressions en attente de confirmation (objets entiers, pour que
    // l'alerte puisse afficher ce qu'elle est sur le point de supprimer) :
    var confirmDeleteItem by mutableStateOf<OpenEntry?>(null)
    var confirmDeleteKeychain by mutableStateOf<Keychain?>(null)

    /**
     * Falls back to the first keychain when no id is selected or the id is gone (for example after
     * deleteKeychain clears it), so a non-empty list always yields a selection.
     */
    val selectedKeychain: Keychain?
        get() = keychains.firstOrNull { it.id == selectedKeychainId } ?: keychains.firstOrNull()

    fun isUnlocked(id: String): Boolean = keys.containsKey(id)

    val unlocked: Boolean get() = selectedKeychain?.let { isUnlocked(it.id) } == true

    /**
     * Déchiffre les entrées du trousseau sélectionné. Les entrées qui
     * échouent à s'ouvrir sont écartées.
     */
    fun openEntries(): List<OpenEntry> {
        val kc = selectedKeychain ?: return emptyList()
        val k = keys[kc.id] ?: return emptyList()
        // Rows whose payload fails to open under this key are silently dropped instead of failing
        // the whole list.
        return items.mapNotNull { row -> Vault.openEntry(k, row.payload)?.let { OpenEntry(row, it) } }
    }

    // ---- actions de trousseau ----

    fun select(id: String) {
        selectedKeychainId = id
        selectedItemId = null
        draft = null
        creating = false
        error = null
        search = ""
    }

    /**
     * Secret d'appareil (base64), créé à la première utilisation et stocké dans
     * les préférences.
     */
    private suspend fun deviceSecret(): String {
        // The secret is generated once; every later call returns the stored value, so all
        // passphrase-less keychains share it.
        repos.preferences.get(KEY_DEVICE_SECRET)?.let { return it }
        val fresh = VaultCipher.newKey()   // base64 d'une clé aléatoire = secret
        repos.preferences.set(KEY_DEVICE_SECRET, fresh)
        return fresh
    }

    /**
     * Crée un trousseau. Sans passphrase, il est protégé par le secret
     * d'appareil ; avec une passphrase, par celle-ci.
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun create(name: String, passphrase: String) {
        // Only one create, unlock or protect runs at a time; a second call while busy is ignored
        // rather than queued.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                // Key derivation and wrapping run on Dispatchers.Default, off the caller's
                // dispatcher.
                val (protection, secret) = withContext(Dispatchers.Default) {
                    // An empty passphrase means the data key kept in memory is the decoded device
                    // secret itself.
                    if (passphrase.isEmpty()) {
                        auto() to Base64.decode(deviceSecret())
                    } else {
                        val (w, k, _) = createProtected(passphrase)
                        w to k
                    }
                }
                val (wrapped, kdf) = protection
                val id = repos.keychains.createKeychain(name.ifBlank { "Trousseau" }, wrapped, kdf)
                // Keys are cached as base64 text, the same form unlock stores, so openEntries and
                // saveDraft read either path alike.
                keys[id] = Base64.encode(secret)
                selectedKeychainId = id
                creating = false
            } catch (t: Throwable) {
                // Any failure lands here; the passphrase-length text is shown only when the
                // exception carries no message.
                error = t.message ?: "Mot de passe trop court (min ${Vault.MIN_PASSPHRASE_LENGTH})"
            } finally {
                busy = false
            }
        }
    }

    /**
     * Ouvre le trousseau sélectionné avec la passphrase saisie.
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun unlock(passphrase: String) {
        val kc = selectedKeychain ?: return
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                // An auto keychain opens with this device's secret, whatever was typed.
                val secret = if (Vault.isAuto(kc.kdf)) deviceSecret() else passphrase
                val key = withContext(Dispatchers.Default) {
                    Vault.unlockWithPassphrase(kc.kdf, kc.wrapped_key, secret)
                }
                keys[kc.id] = Base64.encode(key)
            } catch (t: Throwable) {
                // Every failure, not just a wrong passphrase, is reported with this one message.
                error = "Mot de passe du trousseau incorrect"
            } finally {
                busy = false
            }
        }
    }

    /** Vrai si le trousseau sélectionné est sans passphrase (déverrouillable automatiquement). */
    val selectedIsAuto: Boolean get() = selectedKeychain?.let { Vault.isAuto(it.kdf) } == true

    /**
     * Verrouille le trousseau sélectionné ; l'entrée sélectionnée et le
     * formulaire en cours sont effacés.
     */
    fun lock() {
        // Only the cached key is dropped; the keychain stays selected and shows as locked.
        selectedKeychain?.let { keys.remove(it.id) }
        selectedItemId = null
        draft = null
    }

    // ---- actions d'entrée (nécessitent un trousseau déverrouillé) ----

    /**
     * Ouvre un brouillon d'entrée vide.
     */
    fun newEntry() {
        draft = EntryDraft(null, VaultEntry())
    }

    /**
     * Crée un brouillon rempli à partir d'un texte collé (voir [EntryDraft.paste]).
     */
    fun newEntryFrom(pasted: String) {
        draft = EntryDraft(null, VaultEntry()).also { it.paste(pasted) }
    }

    fun edit(e: OpenEntry) {
        draft = EntryDraft(e.row, e.entry)
    }

    /**
     * Persiste le brouillon. Les brouillons d'entrées nouvelles reçoivent une nouvelle ligne
     * dans `keychain_item` (création) ; la modification met à jour celle existante.
     */
    fun saveDraft() {
        val d = draft ?: return
        val kc = selectedKeychain ?: return
        val k = keys[kc.id] ?: return
        // Sealing uses the draft and key as they are at call time, before the coroutine starts.
        val payload = Vault.sealEntry(k, d.toEntry())
        scope.launch {
            if (d.isNew) {
                val id = repos.keychains.createItem(kc.id, payload)
                selectedItemId = id
            } else {
                repos.keychains.updateItem(d.row!!.id, payload)
                selectedItemId = d.row.id
            }
            // The draft is cleared only after the write returns, so a failing write leaves the
            // form open.
            draft = null
        }
    }

    /**
     * Supprime une entrée du trousseau.
     */
    fun deleteItem(e: OpenEntry) {
        scope.launch {
            repos.keychains.deleteItem(e.row.id)
            // Selection is cleared only when the deleted entry was the selected one.
            if (selectedItemId == e.row.id) selectedItemId = null
            confirmDeleteItem = null // fermer l'alerte de confirmation
            snackbar.show("Entrée supprimée")
        }
    }

    fun deleteKeychain(kc: Keychain) {
        scope.launch {
            repos.keychains.deleteKeychain(kc.id)
            keys.remove(kc.id) // effacer la clé déchiffrée mise en cache
            // With the id cleared, selectedKeychain falls back to the first remaining keychain.
            if (selectedKeychainId == kc.id) selectedKeychainId = null
            confirmDeleteKeychain = null // fermer l'alerte de confirmation
            snackbar.show("Trousseau supprimé")
        }
    }

    /**
     * Rend le trousseau par défaut PORTABLE : remplace son déchiffrement sans
     * mot de passe par une protection par [passphrase]. Re-protège
     * la même clé de données (les entrées restent lisibles).
     */
    fun protect(passphrase: String) {
        val kc = selectedKeychain ?: return
        // Requires an unlocked keychain; the same data key is rewrapped, so existing entries stay
        // readable.
        val k = keys[kc.id] ?: return // la clé en mémoire vient du déverrouillage actuel
        if (busy) return
        busy = true
        scope.launch {
            try {
                val wrapped = withContext(Dispatchers.Default) { protectKey(k, passphrase) }
                repos.keychains.rewrapKeychain(kc.id, wrapped.first, wrapped.second)
                snackbar.show("Protégé : il s'ouvre maintenant partout avec sa phrase")
            } finally {
                busy = false
            }
        }
    }

    /** Protection d'un trousseau sans passphrase : le secret d'appareil, enveloppé sous lui-même. */
    private suspend fun auto(): Pair<String, String> = Vault.wrapAuto(deviceSecret())

    /**
     * Nouvelle clé de données enveloppée sous [passphrase] : `((wrapped, kdf), clé brute, vault)`.
     * Refuse une passphrase de moins de [Vault.MIN_PASSPHRASE_LENGTH] caractères.
     */
    @OptIn(ExperimentalEncodingApi::class)
    private fun createProtected(passphrase: String): Triple<Pair<String, String>, ByteArray, NewVault> {
        require(passphrase.length >= Vault.MIN_PASSPHRASE_LENGTH) {
            "Mot de passe trop court (min ${Vault.MIN_PASSPHRASE_LENGTH})"
        }
        val v = Vault.create(passphrase)
        return Triple(v.wrappedKey to v.kdf, Base64.decode(v.key), v)
    }

    /** Ré-enveloppe la clé de données [key] (base64) sous [passphrase] : `(wrapped, kdf)`. */
    private fun protectKey(key: String, passphrase: String): Pair<String, String> = Vault.rewrap(key, passphrase)

    /**
     * Génère un mot de passe d'au plus 24 caractères alphanumériques, tirés
     * d'une nouvelle clé ([VaultCipher.newKey]).
     */
    fun generateSecret(): String =
        VaultCipher.newKey().filter(Char::isLetterOrDigit).take(24)

    private companion object {
        /**
         * Préférence stockant le secret d'appareil.
         */
        const val KEY_DEVICE_SECRET = "vault.device_secret"
    }
}
