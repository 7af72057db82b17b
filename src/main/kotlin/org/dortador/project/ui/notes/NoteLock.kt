package org.dortador.project.ui.notes

import org.dortador.project.ui.notes.ink.NoteAttachments
import org.dortador.project.vault.VaultCipher

// Verrouillage de note au niveau du corps : un corps commençant par [PREFIX] porte le sel, le
// nombre d'itérations et le texte scellé.
object NoteLock {

    private const val PREFIX = "tedd-lock:1:"

    // Vrai si la plate-forme sait chiffrer.
    val available: Boolean get() = VaultCipher.isAvailable

    // Vrai pour tout corps qui commence par [PREFIX].
    fun isLocked(body: String): Boolean = body.startsWith(PREFIX)

    // Ce dont on a besoin pour re-sceller le corps après l'affichage.
    class Unlocked(val salt: String, val iterations: Int, val key: String, val plain: String)

    // Scelle [plain] sous [passphrase] ; rend le corps scellé et de quoi le re-sceller.
    fun lock(passphrase: String, plain: String, iterations: Int = 600000): Pair<String, Unlocked> {
        val salt = VaultCipher.randomSalt()
        val key = VaultCipher.deriveKey(passphrase, salt, iterations)
        // The derived key is kept so reseal can run after each edit without deriving it again over
        // all the iterations.
        val u = Unlocked(salt, iterations, key, plain)
        return reseal(u, plain) to u
    }

    // Dévoile, ou null : pas verrouillée, corps abîmé, ou mot de passe refusé.
    fun unlock(passphrase: String, body: String): Unlocked? {
        if (!isLocked(body)) return null
        // With limit 3, any ':' inside the sealed text stays in parts[2], so "salt:600000:sealed"
        // splits into salt, count and sealed text.
        val parts = body.removePrefix(PREFIX).split(':', limit = 3)
        if (parts.size != 3) return null
        // A non-numeric count means a damaged body, not a wrong passphrase.
        val iterations = parts[1].toIntOrNull() ?: return null
        val key = VaultCipher.deriveKey(passphrase, parts[0], iterations)
        // A refused passphrase surfaces here, as open returning null.
        val plain = VaultCipher.open(key, parts[2]) ?: return null
        return Unlocked(parts[0], iterations, key, plain)
    }

    // Le corps d'une note déjà dévoilée, de nouveau scellé : le texte change, le sel et la clef
    // restent.
    fun reseal(u: Unlocked, plain: String): String =
        PREFIX + u.salt + ":" + u.iterations + ":" + VaultCipher.seal(u.key, plain)

    // Ce qui empêche de verrouiller (un dessin ou une image), ou null si le verrou s'applique.
    fun refusal(body: String, attachments: String?): String? {
        // A drawing counts whether it is listed in the attachments or only cited in the body.
        val ink = NoteAttachments.inks(attachments).isNotEmpty() ||
            body.split('\n').any { MarkdownEdits.inkIdOf(it) != null }
        // Drawings are checked before images, so a note with both gets the drawing message.
        if (ink) return "Une note qui contient un dessin ne se verrouille pas : le dessin ne serait pas chiffré."
        val file = body.split('\n').any { MarkdownEdits.fileIdOf(it) != null }
        if (file) return "Une note qui contient une image ne se verrouille pas : l'image ne serait pas chiffrée."
        return null
    }
}
