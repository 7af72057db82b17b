/*
 * Reads and writes one user profile row under a fixed id through the generated profile queries,
 * with every database call moved onto Dispatchers.Default. observe streams the row, get reads it
 * once, ensureExists inserts a default row when none is found, and update rewrites every editable
 * field together with a fresh timestamp.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull

import com.valriza.db.TeddDatabase
import com.valriza.db.User_profile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

import org.dortador.project.db.nowMillis

/**
 * User profile is a singleton (`id = "me"`). `ensureExists()` creates the row
 * when it is missing, so fields like pomodoro durations have sane defaults
 * and the notification prefs default to ON.
 */
class UserProfileRepository(private val db: TeddDatabase) {

    companion object {
        /**
         * Every query in this class uses this id, so the table is used as a single row.
         */
        const val SINGLETON_ID = "me"
    }

    /**
     * Re-runs the query and emits again whenever the underlying table changes, and emits null
     * while no row matches.
     */
    fun observe(): Flow<User_profile?> =
        db.userProfileQueries.selectById(SINGLETON_ID)
            .asFlow().mapToOneOrNull(Dispatchers.Default)

    suspend fun get(): User_profile? = withContext(Dispatchers.Default) {
        db.userProfileQueries.selectById(SINGLETON_ID).executeAsOneOrNull()
    }

    suspend fun ensureExists() = withContext(Dispatchers.Default) {
        // Checks with selectByIdAnyState, a different query from the one get and observe use, so
        // the insert is skipped whenever that query finds the id.
        val existing = db.userProfileQueries.selectByIdAnyState(SINGLETON_ID).executeAsOneOrNull()
        if (existing == null) {
            // One timestamp is used for both columns, so a new row starts with created_at equal to
            // updated_at.
            val now = nowMillis()
            db.userProfileQueries.insert(
                id = SINGLETON_ID,
                fullname = "",
                email = "",
                avatar_url = "",
                bio = "",
                language = "fr",
                theme_mode = "System",
                finance_default_period = "all",
                finance_default_currency = "XOF",
                pomodoro_focus_min = 25,
                pomodoro_short_break_min = 5,
                pomodoro_long_break_min = 15,
                notify_habits = 1,
                notify_deadlines = 1,
                notify_pomodoro_end = 1,
                notify_budget_alerts = 1,
                created_at = now,
                updated_at = now,
            )
        }
    }

    suspend fun update(
        fullname: String,
        email: String,
        avatarUrl: String,
        bio: String,
        language: String,
        themeMode: String,
        financeDefaultPeriod: String,
        financeDefaultCurrency: String,
        pomodoroFocusMin: Long,
        pomodoroShortBreakMin: Long,
        pomodoroLongBreakMin: Long,
        notifyHabits: Long,
        notifyDeadlines: Long,
        notifyPomodoroEnd: Long,
        notifyBudgetAlerts: Long,
    ): Unit = withContext(Dispatchers.Default) {
        // Arguments are positional, so their order must follow the generated query's parameters,
        // with nowMillis() and then SINGLETON_ID last.
        db.userProfileQueries.update(
            fullname,
            email,
            avatarUrl,
            bio,
            language,
            themeMode,
            financeDefaultPeriod,
            financeDefaultCurrency,
            pomodoroFocusMin,
            pomodoroShortBreakMin,
            pomodoroLongBreakMin,
            notifyHabits,
            notifyDeadlines,
            notifyPomodoroEnd,
            notifyBudgetAlerts,
            nowMillis(),
            SINGLETON_ID,
        )
    }
}
