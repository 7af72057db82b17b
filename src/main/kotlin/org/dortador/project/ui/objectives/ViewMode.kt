/*
 * Three layout choices: list, grid or cards.
 */
package org.dortador.project.ui.objectives

enum class ViewMode { List, Grid, Cards }
