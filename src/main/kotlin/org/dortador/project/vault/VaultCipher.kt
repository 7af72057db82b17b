package org.dortador.project.vault

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Client-side vault crypto:
 *
 *  - KEK:   PBKDF2-HMAC-SHA256(passphrase, salt, iter, 256-bit)
 *  - DEK:   random 256-bit key, wrapped under the KEK
 *  - Seal:  `base64( nonce[12] || ciphertext || tag[16] )`  (AES-256-GCM)
 *
 * Keys, salts and sealed payloads are **standard base64**.
 */
object VaultCipher {
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    private val random = SecureRandom()

    val isAvailable: Boolean = true

    private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    private fun raw(s: String): ByteArray = Base64.getDecoder().decode(s)

    private fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    fun randomSalt(): String = b64(randomBytes(16))

    fun newKey(): String = b64(randomBytes(32))

    fun deriveKey(passphrase: String, salt: String, iterations: Int): String {
        val spec = PBEKeySpec(passphrase.toCharArray(), raw(salt), iterations, 256)
        try {
            return b64(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded)
        } finally {
            // Clears the spec's password copy even if derivation throws.
            spec.clearPassword()
        }
    }

    fun seal(key: String, plaintext: String): String {
        // A fresh random nonce per call; reusing one under the same key breaks GCM.
        val nonce = randomBytes(NONCE_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(raw(key), "AES"), GCMParameterSpec(TAG_BITS, nonce))
        // doFinal returns ciphertext plus the 16-byte tag, so a 5-byte plaintext seals to 12+5+16
        // = 33 bytes.
        return b64(nonce + cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8)))
    }

    /** Opens a sealed payload; null on a wrong key or malformed data. */
    fun open(key: String, sealed: String): String? = runCatching {
        val data = raw(sealed)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A payload shorter than 12 bytes, or bad base64, throws here and becomes null.
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(raw(key), "AES"),
            GCMParameterSpec(TAG_BITS, data, 0, NONCE_BYTES),
        )
        // A tag mismatch (wrong key or altered data) throws and becomes null.
        String(cipher.doFinal(data, NONCE_BYTES, data.size - NONCE_BYTES), Charsets.UTF_8)
    }.getOrNull()
}
