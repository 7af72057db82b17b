/*
 * Records one fact on the given core session for each leaf toggle.
 */
package org.dortador.project

import org.dortador.project.core.CoreFacts
import org.dortador.project.core.CoreSession

/** Records that a parcours leaf was completed or reopened. */
internal fun recordParcoursLeafToggle(coreSession: CoreSession, skillId: String, taskId: String, done: Boolean) {
    // done=true records completion and false records reopening, both under the same fixed
    // identifier.
    coreSession.record(
        "1ebb51ce-dca7-49b5-b657-401e32ca348d",
        if (done) CoreFacts.parcoursLeafCompleted(skillId, taskId)
        else CoreFacts.parcoursLeafReopened(skillId, taskId),
    )
}
