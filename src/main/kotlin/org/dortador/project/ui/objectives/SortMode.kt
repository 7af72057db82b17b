/*
 * Sort choices, each carrying a fixed display label string.
 */
package org.dortador.project.ui.objectives

enum class SortMode(
  val label: String,
) {
  Deadline("Échéance"),
  Progress("Progression"),
  Recent("Récent"),
  Title("A → Z"),
}
