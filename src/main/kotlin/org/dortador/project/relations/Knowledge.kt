package org.dortador.project.relations

/** How many of a total are known. */
class Knowledge(
    val known: Int,
    val total: Int,
) {
    /** [known] divided by [total], or 0 when [total] is 0. */
    val ratio: Float get() = if (total == 0) 0f else known.toFloat() / total
}
