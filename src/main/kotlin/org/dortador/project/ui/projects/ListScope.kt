/*
 * Three private task list scopes, each paired with its French display label.
 */
package org.dortador.project.ui.projects

private enum class ListScope(val label: String) { Open("À faire"), Done("Faites"), All("Toutes") }
