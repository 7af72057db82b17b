package org.dortador.project.ui.finance

/**
 * Verdict attribué à une transaction :
 *  - NEED     Besoin
 *  - MASTERED Maîtrisé
 *  - IMPULSE  Impulsion
 */
object Verdict {
    /**
     * Values are lowercase strings, so an exact match needs the same casing.
     */
    const val NEED = "need"
    const val MASTERED = "mastered"
    const val IMPULSE = "impulse"
}
