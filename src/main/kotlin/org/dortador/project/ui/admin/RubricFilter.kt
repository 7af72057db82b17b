/*
 * Three filter choices for publications, each with its French label.
 */
package org.dortador.project.ui.admin

enum class RubricFilter(val label: String) { All("Tous"), Drafts("Brouillons"), Online("En ligne") }
