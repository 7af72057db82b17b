package org.dortador.project.vault

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Vault setup, unlock and entry sealing on top of [VaultCipher].
 */
object Vault {
    /**
     * Default only for new and rewrapped params; unlock reads the iteration count stored in the
     * KDF JSON, so changing this leaves existing vaults openable.
     */
    const val ITERATIONS = 600_000

    /** Nom de l'algorithme écrit dans les paramètres KDF. */
    const val KDF_PBKDF2 = "pbkdf2-sha256"

    /** Longueur minimale d'une passphrase de trousseau. */
    const val MIN_PASSPHRASE_LENGTH = 8

    /** Lenient on unknown keys; always writes default values. */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** First-time setup: random DEK, wrapped under a fresh passphrase KEK. */
    fun create(passphrase: String, iterations: Int = ITERATIONS, auto: Boolean = false): NewVault {
        val kdf = VaultKdf(iter = iterations, salt = VaultCipher.randomSalt(), auto = auto)
        val key = VaultCipher.newKey()
        val kek = VaultCipher.deriveKey(passphrase, kdf.salt, kdf.iter)
        return NewVault(VaultCipher.seal(kek, key), json.encodeToString(kdf), key)
    }

    /** Change the vault passphrase: derive a fresh KEK from [passphrase] and
     *  re-seal the existing DEK — the entries themselves are untouched.
     *  Returns `(wrappedKey, kdf)`. */
    fun rewrap(key: String, passphrase: String, iterations: Int = ITERATIONS): Pair<String, String> {
        // Rewrap always clears the auto flag, whatever the old params held.
        val kdf = VaultKdf(iter = iterations, salt = VaultCipher.randomSalt(), auto = false)
        val kek = VaultCipher.deriveKey(passphrase, kdf.salt, kdf.iter)
        // The DEK is unchanged, so entries sealed before the rewrap still open with it.
        return VaultCipher.seal(kek, key) to json.encodeToString(kdf)
    }

    /** Wraps [key] under itself (the device secret) with the `auto` flag set. Returns `(wrappedKey, kdf)`. */
    fun wrapAuto(key: String, iterations: Int = ITERATIONS): Pair<String, String> {
        val kdf = VaultKdf(iter = iterations, salt = VaultCipher.randomSalt(), auto = true)
        return VaultCipher.seal(VaultCipher.deriveKey(key, kdf.salt, kdf.iter), key) to json.encodeToString(kdf)
    }

    /** Reads the `auto` flag from the KDF params; false if they don't parse. */
    fun isAuto(kdf: String): Boolean =
        runCatching { json.decodeFromString<VaultKdf>(kdf) }.getOrNull()?.auto == true

    /**
     * Unlock: derive the KEK from the passphrase and open [wrappedKey]. Returns
     * the base64 DEK, or null on a wrong passphrase or unusable KDF params.
     */
    fun unlock(passphrase: String, wrappedKey: String, kdf: String): String? {
        val p = runCatching { json.decodeFromString<VaultKdf>(kdf) }.getOrNull() ?: return null
        // Any other algorithm name fails the unlock instead of being derived with PBKDF2.
        if (p.alg != KDF_PBKDF2) return null
        val kek = VaultCipher.deriveKey(passphrase, p.salt, p.iter)
        // A wrong passphrase gives a different KEK, so the tag check fails and this returns null.
        return VaultCipher.open(kek, wrappedKey)
    }

    /**
     * Unlock that fails loudly: the raw DEK bytes, or an [IllegalArgumentException] on a wrong
     * passphrase or unusable KDF params.
     */
    fun unlockWithPassphrase(kdf: String, wrappedKey: String, passphrase: String): ByteArray =
        unlock(passphrase, wrappedKey, kdf)?.let { java.util.Base64.getDecoder().decode(it) }
            ?: throw IllegalArgumentException("Mot de passe du trousseau incorrect")

    /** Seal [entry] under the DEK ([key] = base64 256-bit DEK). */
    fun sealEntry(key: String, entry: VaultEntry): String =
        VaultCipher.seal(key, json.encodeToString(entry))

    /** Decrypt a sealed `payload` with the DEK; null on failure. */
    fun openEntry(key: String, payload: String): VaultEntry? =
        VaultCipher.open(key, payload)?.let {
            // A payload that decrypts but isn't valid entry JSON also yields null.
            runCatching { json.decodeFromString<VaultEntry>(it) }.getOrNull()
        }
}
