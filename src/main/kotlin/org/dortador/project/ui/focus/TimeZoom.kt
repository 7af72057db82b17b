package org.dortador.project.ui.focus

/**
 * Niveau de zoom de la timeline : échelle en dp par minute, pas d'accrochage
 * au tap et durée par défaut d'un bloc, en minutes.
 */
enum class TimeZoom(val label: String, val dpPerMinute: Float, val tapSnap: Int, val defaultLength: Int) {
    Hours("Heures", dpPerMinute = 1.0f, tapSnap = 30, defaultLength = 60),

    /**
     * A default block is 15 × 4.8 = 72 dp tall here, versus 60 dp in Hours.
     */
    Minutes("Minutes", dpPerMinute = 4.8f, tapSnap = 5, defaultLength = 15);
}
