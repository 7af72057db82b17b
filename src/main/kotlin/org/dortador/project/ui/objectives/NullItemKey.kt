package org.dortador.project.ui.objectives

// Default key selector: no explicit key for any item.
object NullItemKey : (Any?) -> Any? {
  /**
   * A null key makes the grid fall back to position-based keys.
   */
  override fun invoke(item: Any?): Any? = null
}
