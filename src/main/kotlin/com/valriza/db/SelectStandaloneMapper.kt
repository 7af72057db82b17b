/*
 * Turns one row of the selectStandalone query into a Task, either from 25 typed column values or
 * from an untyped argument array. The typed invoke passes each column in order straight to the
 * Task constructor. The vararg invoke checks the count, casts each slot by position and then
 * delegates to the typed one.
 */
package com.valriza.db

import kotlin.jvm.functions.FunctionN

/** Mapper de filas de `selectStandalone` a [Task]. */
public object SelectStandaloneMapper : FunctionN<Task> {
  /**
   * Reports 25 parameters, the same count the vararg invoke requires.
   */
  override val arity: Int
    get() = 25

  public operator fun invoke(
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
    start_date: String?,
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
  ): Task = Task(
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
    start_date,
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
    synced_at
  )

  @Suppress("UNCHECKED_CAST")
  public override operator fun invoke(vararg parameters: Any?): Task {
    // A call with 24 or 26 values fails here, before any cast runs.
    if(parameters.size != 25) throw IllegalArgumentException("Expected 25 arguments")
    // Slots 15, 20, 21 and 22 accept any Number and are widened with toLong, so an Int value there
    // is accepted; in every other slot, a value that does not match the cast type raises
    // ClassCastException.
    return invoke(
      parameters[0] as String,
      parameters[1] as String,
      parameters[2] as String?,
      parameters[3] as String?,
      parameters[4] as String,
      parameters[5] as String?,
      parameters[6] as String,
      parameters[7] as String?,
      parameters[8] as Long?,
      parameters[9] as String?,
      parameters[10] as String?,
      parameters[11] as Long?,
      parameters[12] as Long?,
      parameters[13] as String?,
      parameters[14] as String?,
      (parameters[15] as Number).toLong(),
      parameters[16] as Long?,
      parameters[17] as String?,
      parameters[18] as String?,
      parameters[19] as String?,
      (parameters[20] as Number).toLong(),
      (parameters[21] as Number).toLong(),
      (parameters[22] as Number).toLong(),
      parameters[23] as Long?,
      parameters[24] as Long?,
    )
  }
}
