package org.dortador.project.ui.projects

/**
 * Vue du détail projet : kanban ou liste.
 */
enum class ProjectView { Kanban, List }
