package org.dortador.project.parcours

/**
 * Choix de fichier, garni à l'exécution par la plateforme ; null si indisponible.
 */
object ParcoursFilePicker {
    /**
     * Null until the platform assigns it; callers must also handle a null result.
     */
    var pick: (suspend () -> String?)? = null
}
