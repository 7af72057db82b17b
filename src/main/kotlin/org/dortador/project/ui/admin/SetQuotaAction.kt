/*
 * Converts a megabyte quota to bytes, stores it for the account, then clears quotaOf.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerAccount
import org.dortador.project.server.ServerApi

/**
 * For example, 5 megabytes becomes 5 × 1048576 = 5242880 bytes.
 */
internal suspend fun setQuotaAction(api: ServerApi, access: String, account: ServerAccount, megabytes: Long, model: AdminModel) {
    // The server expects the quota in bytes.
    api.setQuota(access, account.id, megabytes * 1048576L)
    model.quotaOf = null
}
