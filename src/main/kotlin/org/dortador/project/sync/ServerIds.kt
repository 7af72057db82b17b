package org.dortador.project.sync

import java.util.UUID

/** Server-side ids: the server keys every row by a UUID, so a local id that isn't one maps to a derived UUID. */
object ServerIds {
    private val UUID_RE = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    fun isUuid(id: String): Boolean = UUID_RE.matches(id)

    /** The same UUID (lowercase, name-based) for the same local id, on every device. */
    fun derive(localId: String): String = UUID.nameUUIDFromBytes(localId.toByteArray(Charsets.UTF_8)).toString()
}
