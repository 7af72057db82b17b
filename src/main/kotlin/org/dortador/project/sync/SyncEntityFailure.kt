package org.dortador.project.sync

/**
 * One entity type's failure within a sync cycle.
 */
data class SyncEntityFailure(
    val entity: EntityKind,
    val rows: Int,
    val message: String,
)
