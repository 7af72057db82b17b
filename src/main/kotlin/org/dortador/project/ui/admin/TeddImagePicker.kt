package org.dortador.project.ui.admin

/**
 * Le sélecteur d'images du back-office.
 *
 * [pick] vaut `null` tant qu'aucun sélecteur n'a été installé.
 */
object TeddImagePicker {
    var pick: (suspend () -> PickedImage?)? = null

    /**
     * Taille maximale acceptée pour une image, en octets.
     */
    const val MAX_BYTES = 6 * 1024 * 1024

    /**
     * Le format d'après les octets eux-mêmes, pas d'après ce que le fichier
     * prétend être.
     */
    fun typeOf(bytes: ByteArray): String? {
        // Only the leading signature bytes are checked. Any other content, or too few bytes, gives
        // null.
        return when {
            bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
                    bytes[2] == 0xFF.toByte() -> "image/jpeg"
            bytes.size > 4 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() &&
                    bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte() -> "image/png"
            // A WebP file is a RIFF container with "WEBP" at bytes 8 to 11, so more than 12 bytes
            // are needed.
            bytes.size > 12 && bytes.decodeToString(0, 4) == "RIFF" &&
                    bytes.decodeToString(8, 12) == "WEBP" -> "image/webp"
            else -> null
        }
    }
}
