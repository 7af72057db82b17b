package org.dortador.project.card

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Points de partage de la plateforme, installés au démarrage. Une valeur nulle veut dire que la
 * plateforme ne sait pas faire : l'interface masque alors l'action correspondante.
 */
object TeddShare {
    /** Vrai quand [shareImage] enregistre un fichier plutôt que d'ouvrir un partage. */
    var imageIsSaved: Boolean = false

    /** Partage (ou enregistre) une image sous le nom suggéré ; rend le message à afficher. */
    var shareImage: (suspend (suggested: String, image: ImageBitmap) -> String?)? = null

    /** Partage un texte avec son titre. */
    var shareText: ((title: String, text: String) -> Unit)? = null
}
