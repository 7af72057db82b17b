package org.dortador.project.ui.today

// Builds the short tagline for the Today screen from the number of open tasks.
fun todayTagline(openTasks: Int): String =
    if (openTasks > 0) "Tu as $openTasks tâche${if (openTasks > 1) "s" else ""} qui mérite${if (openTasks > 1) "nt" else ""} ton attention."
    else "Rien d'urgent — profite pour avancer sur le profond."
