package org.dortador.project.ui.notes

/** Boîte contenant les actions de lien courantes (ou `null`). */
internal class LinkHolder {
    /**
     * Starts null; readers must handle the case with no link actions.
     */
    var current: NoteLinkActions? = null
}
