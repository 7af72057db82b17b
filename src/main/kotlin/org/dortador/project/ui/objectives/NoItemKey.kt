package org.dortador.project.ui.objectives

/**
 * Default lazy-list content type: returns null for every item.
 */
val NoItemKey: (Any?) -> Nothing? = { null }
