/*
 * Stored status strings for time blocks, matched exactly when day stats are counted.
 */
package org.dortador.project.db.repo

object TimeBlockStatus {
    const val PLANNED = "planned"
    const val DONE = "done"
    const val MISSED = "missed"
}
