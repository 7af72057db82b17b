package org.dortador.project

/**
 * NAME is a compile-time alias of APP_VERSION, so both hold the same value.
 */
object TeddVersion {
    /** Numéro de version formaté pour affichage utilisateur. */
    const val NAME: String = APP_VERSION
}
