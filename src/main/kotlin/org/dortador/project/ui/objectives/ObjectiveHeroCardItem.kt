/*
 * Renders the objective at a grid index as a hero card, passing its model category, the
 * repositories and four handlers. Three handlers are built from the model and the objective; the
 * fourth needs only the model.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valriza.db.Objective
import org.dortador.project.db.TeddRepositories

class ObjectiveHeroCardItem(
  private val items: List<Objective>,
  private val model: ObjectivesModel,
  private val repos: TeddRepositories,
) {
  @Composable
  operator fun invoke(
    scope: LazyGridItemScope,
    index: Int,
  ) {
    // The index must lie within items, or the list lookup throws.
    val obj = items[index]
    val category = model.categoryOf(obj)
    // Keyed on model and objective: reused across recompositions and rebuilt when either changes.
    val onToggleDone =
      remember(model, obj) {
        ObjectiveDetailHandlerAlt(model, obj)
      }
    val onTogglePin =
      remember(model, obj) {
        ObjectiveEditHandlerAlt(model, obj)
      }
    val onToggleStar =
      remember(model, obj) {
        ObjectiveDeleteHandlerAlt(model, obj)
      }
    // Depends only on the model, so it is shared across objectives.
    val addSubtask =
      remember(model) {
        TaskToggleHandlerAlt(model)
      }
    ObjectiveHeroCard(
      obj,
      category,
      repos,
      onToggleDone,
      onTogglePin,
      onToggleStar,
      addSubtask,
    )
  }
}
