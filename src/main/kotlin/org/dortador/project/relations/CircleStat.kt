package org.dortador.project.relations

/**
 * A count and an average for one [Circle].
 */
class CircleStat(
    val circle: Circle,
    val count: Int,
    val average: Double,
)
