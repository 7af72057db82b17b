package org.dortador.project.ui.notes.ink

/**
 * Lecture de l'écriture manuscrite d'un dessin (OCR). La plate-forme qui sait lire
 * installe [host] ; sans lui, la lecture n'est pas proposée.
 */
object HandwritingReader {
    var host: (suspend (InkDrawing) -> String?)? = null

    val available: Boolean get() = host != null

    /** Le texte lu, ou null sans lecteur ou sans résultat. */
    suspend fun read(drawing: InkDrawing): String? = host?.invoke(drawing)
}
