package org.dortador.project.sync

/** Update time and deletion state of a local row. */
data class LocalSnapshot(val updatedAt: Long, val isDeleted: Boolean)
