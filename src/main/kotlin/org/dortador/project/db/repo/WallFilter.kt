/*
 * Selects which cards Wall.visible keeps; each choice carries a label.
 */
package org.dortador.project.db.repo

enum class WallFilter(val label: String) {
    /**
     * All keeps every card; Pinned keeps only cards whose pinned is 1.
     */
    All("Tout"), Quotes("Citations"), Ideas("Idées"), Pinned("Épinglées")
}
