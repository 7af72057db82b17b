/*
 * Renders the objective at a grid index as a grid card. It looks up the objective's category from
 * the model and builds three handlers from the model and the objective.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valriza.db.Objective

class ObjectiveGridCardItem(
  private val items: List<Objective>,
  private val model: ObjectivesModel,
) {
  @Composable
  operator fun invoke(
    scope: LazyGridItemScope,
    index: Int,
  ) {
    val obj = items[index]
    val category = model.categoryOf(obj)
    // Keyed on model and objective, so recomposition reuses the handler until either changes.
    val onToggleDone =
      remember(model, obj) {
        ObjectiveDetailHandler(model, obj)
      }
    val onTogglePin =
      remember(model, obj) {
        ObjectiveEditHandler(model, obj)
      }
    val onToggleStar =
      remember(model, obj) {
        ObjectiveDeleteHandler(model, obj)
      }
    ObjectiveGridCard(
      obj,
      category,
      onToggleDone,
      onTogglePin,
      onToggleStar,
    )
  }
}
