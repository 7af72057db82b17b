package org.dortador.project.ui.habits

/** Étapes de l'outil envie. */
enum class CravingStep { Idle, Naming, Describing, Guidance }
