package org.dortador.project.finance

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.dortador.project.db.DateMath
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.TeddRepositories

/**
 * Auto-reset pass for expense lists: only the lists that are due are queried and reset.
 */
object FinanceScheduler {
    /**
     * Serializes runs so that two overlapping calls never reset the same lists at the same time;
     * a second caller waits for the run in progress to finish before starting its own.
     */
    private val mutex = Mutex()

    /**
     * Reset every expense list whose `next_reset_date <= today`: recreate-mode snapshots get
     * archived first, then items are reset and the reset date advances through
     * [DateMath.nextAfter]. Defaults to [TODAY_ISO].
     */
    suspend fun runDue(
        repos: TeddRepositories,
        today: String = TODAY_ISO,
    ) {
        mutex.withLock {
            withContext(Dispatchers.Default) { runDueResets(repos, today) }
        }
    }

    private suspend fun runDueResets(
        repos: TeddRepositories,
        today: String,
    ) {
        repos.db.expenseListQueries.selectDueReset(today).executeAsList().forEach { summary ->
            if (summary.reset_mode == "recreate") {
                // If the row is gone by now, archiving is skipped but the reset below still runs.
                repos.db.expenseListQueries.selectById(summary.id).executeAsOneOrNull()?.let {
                    // Archive before resetItems below, so the snapshot keeps the items as they
                    // stood, tagged with the due date being closed rather than today.
                    repos.expenseLists.archiveSnapshot(it, summary.next_reset_date)
                }
            }
            repos.expenseLists.resetItems(summary.id)
            // The next date is based on the stored due date, with today also passed in.
            val next = DateMath.nextAfter(summary.next_reset_date, today, summary.recurrence)
            repos.expenseLists.advanceReset(summary.id, today, next)
        }
    }
}
