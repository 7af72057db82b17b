package org.dortador.project.ui.objectives

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valriza.db.Objective

class ObjectiveGridCardItem(
  private val items: List<Objective>,
  private val model: ObjectivesModel,
) : @Composable LazyGridItemScope.(index: Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyGridItemScope,
    index: Int,
  ) {
    // index must be a valid position in items, or this throws.
    val obj = items[index]
    val category = model.categoryOf(obj)
    // Keyed on model and obj, so the callback instance survives recomposition and is rebuilt only
    // when either changes.
    val onToggleDone =
      remember(model, obj) {
        ObjectiveCardAction1(model, obj)
      }
    val onTogglePin =
      remember(model, obj) {
        ObjectiveCardAction2(model, obj)
      }
    val onToggleStar =
      remember(model, obj) {
        ObjectiveCardAction3(model, obj)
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
