package org.dortador.project.ui.focus

/** Disposition d'un bloc à l'intérieur d'un groupe : voie [index] sur [count]. */
data class Lane(val index: Int, val count: Int)
