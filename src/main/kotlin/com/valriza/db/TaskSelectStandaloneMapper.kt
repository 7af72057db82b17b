/*
 * Passes its 24 arguments unchanged and in the same positional order into the Task constructor, so
 * each call turns one set of column values into one Task.
 */
package com.valriza.db

/**
 * Row mapper for TaskQueries.selectStandalone: builds a [Task] from the selected columns, in
 * column order.
 */
internal object TaskSelectStandaloneMapper {
    /**
     * The parameter order must match both the Task constructor and the order in which a caller
     * supplies column values. Many neighbouring parameters share a type (String?, Long?), so
     * swapping two would still compile and would put values in the wrong fields.
     */
    operator fun invoke(
        id: String,
        parent_kind: String,
        parent_id: String?,
        status_id: String?,
        title: String,
        description: String?,
        status: String,
        priority: String?,
        effort: Long?,
        due_date: String?,
        estimated_minutes: Long?,
        real_minutes: Long?,
        recurrence: String?,
        pomodoro_pool_date: String?,
        order_index: Long,
        completed_at: Long?,
        kind: String?,
        deliverable: String?,
        acceptance: String?,
        created_at: Long,
        updated_at: Long,
        is_deleted: Long,
        deleted_at: Long?,
        synced_at: Long?,
    ): Task {
        // No conversion happens here. Null arguments stay null in the Task, and is_deleted stays a
        // Long rather than becoming a Boolean.
        return Task(
            id,
            parent_kind,
            parent_id,
            status_id,
            title,
            description,
            status,
            priority,
            effort,
            due_date,
            estimated_minutes,
            real_minutes,
            recurrence,
            pomodoro_pool_date,
            order_index,
            completed_at,
            kind,
            deliverable,
            acceptance,
            created_at,
            updated_at,
            is_deleted,
            deleted_at,
            synced_at,
        )
    }
}
