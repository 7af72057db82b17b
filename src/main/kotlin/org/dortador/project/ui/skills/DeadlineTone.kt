package org.dortador.project.ui.skills

/**
 * Teinte d'un [DeadlineLabel].
 */
enum class DeadlineTone {
    /**
     * Declared order is Calm, Soon, Past. Ordinal and compareTo follow it.
     */
    Calm,
    Soon,
    Past,
}
