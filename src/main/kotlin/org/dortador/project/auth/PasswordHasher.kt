/*
 * Derives and checks PBKDF2-HMAC-SHA256 password hashes, with salts and hashes passed around as
 * Base64 strings. A caller stores randomSalt's result beside hash(password, salt), then later
 * gives both to verify, which re-derives with that salt and compares.
 */
package org.dortador.project.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Helper PBKDF2-HMAC-SHA256.
 * 100 000 itérations, sortie de 256 bits, sel de 16 octets.
 */
internal object PasswordHasher {
    private const val ITERATIONS = 100_000
    private const val KEY_LENGTH_BITS = 256
    private const val SALT_BYTES = 16

    private val random = SecureRandom()
    private val factory: SecretKeyFactory by lazy {
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
    }

    fun randomSalt(): String = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        .let { Base64.getEncoder().encodeToString(it) }

    fun hash(password: String, salt: String): String {
        val saltBytes = Base64.getDecoder().decode(salt)
        val spec = PBEKeySpec(password.toCharArray(), saltBytes, ITERATIONS, KEY_LENGTH_BITS)
        val derived = factory.generateSecret(spec).encoded
        // Wipes the spec's own copy of the password characters after derivation.
        spec.clearPassword()
        return Base64.getEncoder().encodeToString(derived)
    }

    fun verify(password: String, salt: String, expectedHash: String): Boolean {
        val candidate = hash(password, salt)
        // Compares the Base64 texts' bytes through MessageDigest.isEqual rather than string
        // equality.
        return MessageDigest.isEqual(candidate.toByteArray(Charsets.UTF_8), expectedHash.toByteArray(Charsets.UTF_8))
    }
}
