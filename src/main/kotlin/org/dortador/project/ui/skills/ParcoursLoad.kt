package org.dortador.project.ui.skills

/**
 * Charge le parcours dont le fichier est choisi par [picker] ; sans effet si la sélection
 * est annulée.
 */
suspend fun loadParcours(picker: suspend () -> String?, model: SkillsModel) {
    // A null from the picker means cancelled, so nothing is read.
    picker()?.let { model.readParcours(it) }
}
