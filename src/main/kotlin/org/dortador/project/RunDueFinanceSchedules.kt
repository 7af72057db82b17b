package org.dortador.project

import org.dortador.project.db.TeddRepositories
import org.dortador.project.finance.FinanceScheduler

/** Runs the finance schedules that are due. */
internal suspend fun runDueFinanceSchedules(repos: TeddRepositories) {
    // Which schedules count as due is decided inside FinanceScheduler.runDue, not here.
    FinanceScheduler.runDue(repos)
}
