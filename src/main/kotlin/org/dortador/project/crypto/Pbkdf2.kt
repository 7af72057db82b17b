package org.dortador.project.crypto

import java.security.MessageDigest

/** Empreintes et dérivation de clé (JDK). */
object Pbkdf2 {
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
