/*
 * Exposes parcours step rows as SQLDelight flows that re-run their query and emit a fresh list
 * when the underlying tables change, with mapping done on Dispatchers.Default.
 */
package org.dortador.project.parcours

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Parcours_step
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

class ParcoursRepository(private val db: TeddDatabase) {

    fun observeAll(): Flow<List<Parcours_step>> =
        db.parcoursStepQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeBySkill(skillId: String): Flow<List<Parcours_step>> =
        db.parcoursStepQueries.selectBySkill(skillId).asFlow().mapToList(Dispatchers.Default)
}
