package org.dortador.project.sync

/** A global read: every entity's changed rows plus the server cursor after the read. */
class GlobalPull(
    val rows: Map<EntityKind, List<RemoteRow>>,
    /** Server cursor reached by this read. */
    val cursor: Long,
)
