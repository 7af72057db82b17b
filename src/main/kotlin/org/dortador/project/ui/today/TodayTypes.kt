package org.dortador.project.ui.today

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.valriza.db.Task
import org.dortador.project.ui.TeddTokens

/** Carte du haut de l'accueil : la tâche recommandée, sa durée et son contexte (sa source). */
data class Recommendation(
    val task: Task,
    val minutes: Int,
    val context: String,
)

/** Origine d'une tâche : objectif, projet ou tâche libre (voir [source]). */
enum class TaskSource(val label: String) {
    Obj("Objectif"),
    Prj("Projet"),
    Lib("Libre");

    /** Couleur de la pastille de source. */
    val color: Color
        @Composable get() = when (this) {
            Obj -> TeddTokens.modGoals
            Prj -> TeddTokens.modFocus
            Lib -> TeddTokens.inkMuted
        }
}

/** Dates civiles "YYYY-MM-DD" comptées en jours depuis le 1970-01-01 (inverse de [isoFromEpochDays]). */
object TodayDate {
    /** Jour epoch d'une date ISO ; lève une exception si la date ne se lit pas. */
    fun fromIso(iso: String): Long {
        val y0 = iso.substring(0, 4).toInt()
        val m = iso.substring(5, 7).toInt()
        val d = iso.substring(8, 10).toInt()
        require(m in 1..12 && d in 1..31) { "date invalide : $iso" }
        // Hinnant days_from_civil: years start in March, so January and February count in the
        // previous year.
        val y = if (m <= 2) y0 - 1 else y0
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146097L + doe - 719468L
    }

    /** Jour de la semaine, lundi = 0 … dimanche = 6 (le 1970-01-01 était un jeudi). */
    fun dowMondayZero(epochDay: Long): Int = Math.floorMod(epochDay + 3, 7L).toInt()
}
