package org.dortador.project.ui.notes

// Hook that picks one artifact to import into a note and hands back a pair of strings describing
// it, or null. Stays null until a host binds it.
object NoteImportPicker {
    /**
     * Callers get null both when nothing is bound and when picking yields nothing.
     */
    var pick: (suspend () -> Pair<String, String>?)? = null
}
