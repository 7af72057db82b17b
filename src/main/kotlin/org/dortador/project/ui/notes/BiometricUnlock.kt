package org.dortador.project.ui.notes

import com.valriza.db.Note

/**
 * Déverrouillage biométrique des notes : la plate-forme qui en dispose installe
 * [host] ; sans lui (bureau), il n'y a rien à rafraîchir.
 */
object BiometricUnlock {
    /** Met à jour le secret biométrique d'une note qui vient d'être verrouillée. */
    var host: (suspend (Note) -> Unit)? = null

    suspend fun refresh(note: Note) {
        host?.invoke(note)
    }
}
