package org.dortador.project.ui.projects

/**
 * Vue du détail projet : kanban ou liste.
 */
internal enum class ProjectView { Kanban, List }
