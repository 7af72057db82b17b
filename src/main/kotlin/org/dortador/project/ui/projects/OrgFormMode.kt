/*
 * Chooses the organization form mode: blank creation, or editing a given Organization.
 */
package org.dortador.project.ui.projects

import com.valriza.db.Organization

sealed interface OrgFormMode {
    data object New : OrgFormMode
    data class Edit(val org: Organization) : OrgFormMode
}
