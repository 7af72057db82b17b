/*
 * Declares, for each synced table name, the ordered list of columns exchanged with their wire type
 * and whether they may be null. The map is built once when the object is first accessed and never
 * changes afterwards. Every entry is created through the private helper, so a column is nullable
 * only where a call passes nullable = true explicitly. Callers read the map by table name; a name
 * not listed here has no entry, and Map.get returns null for it.
 */
package org.dortador.project.sync

/**
 * Colonnes échangées lors de la synchronisation, par nom de table.
 */
object SyncRegistry {

  /**
   * Keys are table names and values keep the column order in which they are written; mapOf with
   * several pairs keeps insertion order too, so iterating tables or columns follows this listing.
   * Every list here includes a non-null created_at of type Instant, but no list names an id
   * column. A column name does not fix its type across tables: position is Text everywhere except
   * parcours_step, where it is Int. For example, under "organization", name is non-null Text while
   * description is nullable Text.
   */
  val fields: Map<String, List<WireField>> = mapOf(
    "user_profile" to listOf(
      makeField("fullname", WireType.Text),
      makeField("email", WireType.Text),
      makeField("avatar_url", WireType.Text),
      makeField("bio", WireType.Text),
      makeField("language", WireType.Text),
      makeField("theme_mode", WireType.Text),
      makeField("finance_default_period", WireType.Text),
      makeField("finance_default_currency", WireType.Text),
      makeField("pomodoro_focus_min", WireType.Int),
      makeField("pomodoro_short_break_min", WireType.Int),
      makeField("pomodoro_long_break_min", WireType.Int),
      makeField("notify_habits", WireType.Bool),
      makeField("notify_deadlines", WireType.Bool),
      makeField("notify_pomodoro_end", WireType.Bool),
      makeField("notify_budget_alerts", WireType.Bool),
      makeField("created_at", WireType.Instant)
    ),
    "organization" to listOf(
      makeField("name", WireType.Text),
      makeField("description", WireType.Text, nullable = true),
      makeField("color", WireType.Text),
      makeField("icon", WireType.Text),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "category" to listOf(
      makeField("name", WireType.Text),
      makeField("color", WireType.Text),
      makeField("icon", WireType.Text),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "finance_account" to listOf(
      makeField("name", WireType.Text),
      makeField("type", WireType.Text),
      makeField("currency", WireType.Text),
      makeField("opening_balance", WireType.Int),
      makeField("icon", WireType.Text),
      makeField("color", WireType.Text),
      makeField("bank", WireType.Text, nullable = true),
      makeField("last4", WireType.Text, nullable = true),
      makeField("low_threshold", WireType.Int, nullable = true),
      makeField("high_threshold", WireType.Int, nullable = true),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "finance_category" to listOf(
      makeField("name", WireType.Text),
      makeField("type", WireType.Text),
      makeField("icon", WireType.Text),
      makeField("color", WireType.Text),
      makeField("is_default", WireType.Bool),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "pomodoro_session" to listOf(
      makeField("date_start", WireType.Date),
      makeField("date_end", WireType.Date, nullable = true),
      makeField("status", WireType.Text),
      makeField("timer_minutes", WireType.Int),
      makeField("started_at", WireType.Instant),
      makeField("ended_at", WireType.Instant, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "expense_list" to listOf(
      makeField("name", WireType.Text),
      makeField("description", WireType.Text, nullable = true),
      makeField("status", WireType.Text),
      makeField("date", WireType.Date, nullable = true),
      makeField("recurrence", WireType.Text),
      makeField("next_reset_date", WireType.Date, nullable = true),
      makeField("last_reset_date", WireType.Date, nullable = true),
      makeField("reset_mode", WireType.Text),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "focus_session" to listOf(
      makeField("started_at", WireType.Instant),
      makeField("ended_at", WireType.Instant),
      makeField("focus_minutes", WireType.Int),
      makeField("break_minutes", WireType.Int),
      makeField("pomodoros", WireType.Int),
      makeField("task_id", WireType.Uuid, nullable = true),
      makeField("note", WireType.Text, nullable = true),
      makeField("skill_id", WireType.Uuid, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "objective" to listOf(
      makeField("category_id", WireType.Uuid, nullable = true),
      makeField("title", WireType.Text),
      makeField("description", WireType.Text, nullable = true),
      makeField("motivation", WireType.Text, nullable = true),
      makeField("deadline", WireType.Date, nullable = true),
      makeField("year", WireType.Int, nullable = true),
      makeField("status", WireType.Text),
      makeField("progress", WireType.Int),
      makeField("skill_id", WireType.Uuid, nullable = true),
      makeField("step_id", WireType.Uuid, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "project" to listOf(
      makeField("organization_id", WireType.Uuid),
      makeField("objective_id", WireType.Uuid, nullable = true),
      makeField("name", WireType.Text),
      makeField("description", WireType.Text, nullable = true),
      makeField("objectives", WireType.Text, nullable = true),
      makeField("color", WireType.Text),
      makeField("icon", WireType.Text),
      makeField("skill_id", WireType.Uuid, nullable = true),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "project_status" to listOf(
      makeField("project_id", WireType.Uuid),
      makeField("name", WireType.Text),
      makeField("color", WireType.Text),
      makeField("position", WireType.Text),
      makeField("is_terminal", WireType.Bool),
      makeField("created_at", WireType.Instant)
    ),
    "milestone" to listOf(
      makeField("objective_id", WireType.Uuid),
      makeField("title", WireType.Text),
      makeField("description", WireType.Text, nullable = true),
      makeField("deadline", WireType.Date, nullable = true),
      makeField("progress", WireType.Int),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "task" to listOf(
      makeField("parent_kind", WireType.Text),
      makeField("parent_id", WireType.Uuid, nullable = true),
      makeField("status_id", WireType.Uuid, nullable = true),
      makeField("title", WireType.Text),
      makeField("description", WireType.Text, nullable = true),
      makeField("status", WireType.Text),
      makeField("priority", WireType.Text, nullable = true),
      makeField("effort", WireType.Int, nullable = true),
      makeField("due_date", WireType.Date, nullable = true),
      makeField("estimated_minutes", WireType.Int, nullable = true),
      makeField("real_minutes", WireType.Int, nullable = true),
      makeField("recurrence", WireType.Text, nullable = true),
      makeField("pomodoro_pool_date", WireType.Date, nullable = true),
      makeField("position", WireType.Text),
      makeField("completed_at", WireType.Instant, nullable = true),
      makeField("kind", WireType.Text, nullable = true),
      makeField("deliverable", WireType.Text, nullable = true),
      makeField("acceptance", WireType.Text, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "finance_transaction" to listOf(
      makeField("date", WireType.Date),
      makeField("account_id", WireType.Uuid),
      makeField("to_account_id", WireType.Uuid, nullable = true),
      makeField("cat_id", WireType.Uuid, nullable = true),
      makeField("type", WireType.Text),
      makeField("amount", WireType.Int),
      makeField("description", WireType.Text, nullable = true),
      makeField("fund_id", WireType.Uuid, nullable = true),
      makeField("verdict", WireType.Text, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "expense_list_item" to listOf(
      makeField("list_id", WireType.Uuid),
      makeField("name", WireType.Text),
      makeField("planned", WireType.Int),
      makeField("actual", WireType.Int, nullable = true),
      makeField("cat_id", WireType.Uuid, nullable = true),
      makeField("is_done", WireType.Bool),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "pomodoro_item" to listOf(
      makeField("session_id", WireType.Uuid),
      makeField("source_type", WireType.Text),
      makeField("source_id", WireType.Uuid, nullable = true),
      makeField("custom_title", WireType.Text, nullable = true),
      makeField("priority", WireType.Int),
      makeField("position", WireType.Text),
      makeField("completed", WireType.Bool),
      makeField("completed_at", WireType.Instant, nullable = true),
      makeField("estimated_minutes", WireType.Int, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "time_block" to listOf(
      makeField("day", WireType.Date),
      makeField("start_min", WireType.Int),
      makeField("end_min", WireType.Int),
      makeField("title", WireType.Text),
      makeField("item_id", WireType.Uuid, nullable = true),
      makeField("status", WireType.Text),
      makeField("confirmed_at", WireType.Instant, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "wall_card" to listOf(
      makeField("kind", WireType.Text),
      makeField("body", WireType.Text),
      makeField("author", WireType.Text, nullable = true),
      makeField("source", WireType.Text, nullable = true),
      makeField("tags", WireType.Text, nullable = true),
      makeField("pinned", WireType.Bool),
      makeField("created_at", WireType.Instant)
    ),
    "relation_vault" to listOf(
      makeField("wrapped_key", WireType.Text),
      makeField("kdf", WireType.Json),
      makeField("created_at", WireType.Instant)
    ),
    "relation_item" to listOf(
      makeField("vault_id", WireType.Uuid),
      makeField("payload", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "pomodoro_check" to listOf(
      makeField("item_id", WireType.Uuid),
      makeField("label", WireType.Text),
      makeField("note", WireType.Text, nullable = true),
      makeField("checked", WireType.Bool),
      makeField("position", WireType.Text),
      makeField("source_type", WireType.Text, nullable = true),
      makeField("source_id", WireType.Uuid, nullable = true),
      makeField("estimated_minutes", WireType.Int, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "notebook" to listOf(
      makeField("name", WireType.Text),
      makeField("icon", WireType.Text),
      makeField("color", WireType.Text),
      makeField("parent_id", WireType.Uuid, nullable = true),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "note" to listOf(
      makeField("parent_kind", WireType.Text),
      makeField("parent_id", WireType.Uuid, nullable = true),
      makeField("title", WireType.Text, nullable = true),
      makeField("body", WireType.Text),
      makeField("color", WireType.Text, nullable = true),
      makeField("is_pinned", WireType.Bool),
      makeField("is_favorite", WireType.Bool),
      makeField("tags", WireType.Json, nullable = true),
      makeField("attachments", WireType.Json, nullable = true),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "mind_map" to listOf(
      makeField("title", WireType.Text),
      makeField("color", WireType.Text, nullable = true),
      makeField("skill_id", WireType.Uuid, nullable = true),
      makeField("objective_id", WireType.Uuid, nullable = true),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "mind_map_node" to listOf(
      makeField("map_id", WireType.Uuid),
      makeField("parent_id", WireType.Uuid, nullable = true),
      makeField("text", WireType.Text),
      makeField("color", WireType.Text, nullable = true),
      makeField("source_kind", WireType.Text, nullable = true),
      makeField("source_id", WireType.Text, nullable = true),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "expense_entry" to listOf(
      makeField("item_id", WireType.Uuid),
      makeField("label", WireType.Text),
      makeField("amount", WireType.Int),
      makeField("date", WireType.Date, nullable = true),
      makeField("note", WireType.Text, nullable = true),
      makeField("tx_id", WireType.Uuid, nullable = true),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "simulation" to listOf(
      makeField("name", WireType.Text),
      makeField("note", WireType.Text, nullable = true),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "simulation_line" to listOf(
      makeField("simulation_id", WireType.Uuid),
      makeField("label", WireType.Text),
      makeField("expression", WireType.Text),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "loan" to listOf(
      makeField("direction", WireType.Text),
      makeField("counterparty", WireType.Text),
      makeField("principal", WireType.Int),
      makeField("interest", WireType.Int),
      makeField("currency", WireType.Text),
      makeField("date", WireType.Date),
      makeField("due_date", WireType.Date, nullable = true),
      makeField("note", WireType.Text, nullable = true),
      makeField("account_id", WireType.Uuid, nullable = true),
      makeField("tx_id", WireType.Uuid, nullable = true),
      makeField("status", WireType.Text),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "loan_payment" to listOf(
      makeField("loan_id", WireType.Uuid),
      makeField("amount", WireType.Int),
      makeField("date", WireType.Date),
      makeField("account_id", WireType.Uuid),
      makeField("tx_id", WireType.Uuid, nullable = true),
      makeField("note", WireType.Text, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "skill_resource" to listOf(
      makeField("skill_id", WireType.Uuid),
      makeField("step_id", WireType.Uuid, nullable = true),
      makeField("origin", WireType.Text),
      makeField("format", WireType.Text),
      makeField("title", WireType.Text),
      makeField("url", WireType.Text, nullable = true),
      makeField("body", WireType.Text, nullable = true),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant),
      makeField("index_status", WireType.Text, nullable = true),
      makeField("index_error", WireType.Text, nullable = true),
      makeField("indexed_at", WireType.Instant, nullable = true),
      makeField("refresh_error", WireType.Text, nullable = true),
      makeField("reindex_requested_at", WireType.Instant, nullable = true),
      makeField("content_version", WireType.Int, nullable = true)
    ),
    "assistant_conversation" to listOf(
      makeField("skill_id", WireType.Uuid),
      makeField("title", WireType.Text, nullable = true),
      makeField("created_at", WireType.Instant),
      makeField("last_message_at", WireType.Instant, nullable = true)
    ),
    "assistant_message" to listOf(
      makeField("conversation_id", WireType.Uuid),
      makeField("role", WireType.Text),
      makeField("content", WireType.Text),
      makeField("sources", WireType.Json, nullable = true),
      makeField("status", WireType.Text),
      makeField("error_code", WireType.Text, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "keychain" to listOf(
      makeField("name", WireType.Text),
      makeField("icon", WireType.Text),
      makeField("color", WireType.Text),
      makeField("wrapped_key", WireType.Text),
      makeField("kdf", WireType.Json),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "keychain_item" to listOf(
      makeField("keychain_id", WireType.Uuid),
      makeField("payload", WireType.Text),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "attachment" to listOf(
      makeField("owner_kind", WireType.Text),
      makeField("owner_id", WireType.Uuid),
      makeField("file_name", WireType.Text),
      makeField("mime_type", WireType.Text),
      makeField("size_bytes", WireType.Int),
      makeField("storage_key", WireType.Text, nullable = true),
      makeField("sha256", WireType.Text, nullable = true),
      makeField("width", WireType.Int, nullable = true),
      makeField("height", WireType.Int, nullable = true),
      makeField("status", WireType.Text),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "mind_map_node_note" to listOf(
      makeField("node_id", WireType.Uuid),
      makeField("note_id", WireType.Uuid),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "skill" to listOf(
      makeField("name", WireType.Text),
      makeField("color", WireType.Text),
      makeField("icon", WireType.Text),
      makeField("intention", WireType.Text, nullable = true),
      makeField("target_hours", WireType.Int),
      makeField("tags", WireType.Json, nullable = true),
      makeField("pinned", WireType.Bool),
      makeField("deadline", WireType.Date, nullable = true),
      makeField("archived", WireType.Bool),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "parcours_step" to listOf(
      makeField("skill_id", WireType.Uuid),
      makeField("code", WireType.Text),
      makeField("kind", WireType.Text),
      makeField("position", WireType.Int),
      makeField("title", WireType.Text),
      makeField("summary", WireType.Text, nullable = true),
      makeField("planned_min", WireType.Int),
      makeField("level_name", WireType.Text, nullable = true),
      makeField("level_desc", WireType.Text, nullable = true),
      makeField("project_id", WireType.Uuid, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "asset" to listOf(
      makeField("name", WireType.Text),
      makeField("kind", WireType.Text),
      makeField("currency", WireType.Text),
      makeField("value", WireType.Int, nullable = true),
      makeField("purchase_price", WireType.Int, nullable = true),
      makeField("acquired_date", WireType.Date, nullable = true),
      makeField("valued_at", WireType.Date, nullable = true),
      makeField("note", WireType.Text, nullable = true),
      makeField("archived", WireType.Bool),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "asset_valuation" to listOf(
      makeField("asset_id", WireType.Uuid),
      makeField("date", WireType.Date),
      makeField("value", WireType.Int),
      makeField("note", WireType.Text, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "flashcard" to listOf(
      makeField("skill_id", WireType.Uuid, nullable = true),
      makeField("front", WireType.Text),
      makeField("back", WireType.Text),
      makeField("note", WireType.Text, nullable = true),
      makeField("box", WireType.Int),
      makeField("due_date", WireType.Date),
      makeField("last_review", WireType.Date, nullable = true),
      makeField("reviews", WireType.Int),
      makeField("lapses", WireType.Int),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant),
      makeField("deck_id", WireType.Uuid, nullable = true)
    ),
    "objective_reflection" to listOf(
      makeField("objective_id", WireType.Uuid),
      makeField("text", WireType.Text),
      makeField("missed_deadline", WireType.Date, nullable = true),
      makeField("attempt", WireType.Int, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "craving_observation" to listOf(
      makeField("habit", WireType.Text),
      makeField("date", WireType.Date),
      makeField("sensations", WireType.Text),
      makeField("zones", WireType.Text),
      makeField("intensity", WireType.Int),
      makeField("outcome", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "timer_state" to listOf(
      makeField("running", WireType.Bool),
      makeField("started_at", WireType.Instant, nullable = true),
      makeField("planned_minutes", WireType.Int),
      makeField("item_id", WireType.Uuid, nullable = true),
      makeField("skill_id", WireType.Uuid, nullable = true),
      makeField("paused_at", WireType.Instant, nullable = true),
      makeField("paused_accum_ms", WireType.Int),
      makeField("device", WireType.Text, nullable = true),
      makeField("created_at", WireType.Instant)
    ),
    "competence_family" to listOf(
      makeField("name", WireType.Text),
      makeField("description", WireType.Text, nullable = true),
      makeField("color", WireType.Text),
      makeField("icon", WireType.Text),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "competence" to listOf(
      makeField("family_id", WireType.Uuid),
      makeField("skill_id", WireType.Uuid, nullable = true),
      makeField("name", WireType.Text),
      makeField("description", WireType.Text, nullable = true),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "competence_criterion" to listOf(
      makeField("competence_id", WireType.Uuid),
      makeField("label", WireType.Text),
      makeField("description", WireType.Text, nullable = true),
      makeField("level", WireType.Int),
      makeField("evaluated_at", WireType.Instant, nullable = true),
      makeField("evaluation_note", WireType.Text, nullable = true),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "portfolio_piece" to listOf(
      makeField("title", WireType.Text),
      makeField("subtitle", WireType.Text, nullable = true),
      makeField("body", WireType.Text),
      makeField("links", WireType.Json, nullable = true),
      makeField("images", WireType.Json, nullable = true),
      makeField("date_start", WireType.Date, nullable = true),
      makeField("date_end", WireType.Date, nullable = true),
      makeField("project_id", WireType.Uuid, nullable = true),
      makeField("step_id", WireType.Uuid, nullable = true),
      makeField("status", WireType.Text),
      makeField("pinned", WireType.Bool),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    ),
    "portfolio_piece_competence" to listOf(
      makeField("piece_id", WireType.Uuid),
      makeField("competence_id", WireType.Uuid),
      makeField("criterion_id", WireType.Uuid, nullable = true),
      makeField("note", WireType.Text, nullable = true),
      makeField("position", WireType.Text),
      makeField("created_at", WireType.Instant)
    )
  )

  /**
   * Passes its arguments straight to the WireField constructor in the same order. The default
   * makes a column non-null unless stated otherwise, so makeField("bio", WireType.Text) builds the
   * same value as WireField("bio", WireType.Text, false). Being private, it is used only by the
   * table list above.
   */
  private fun makeField(name: String, type: WireType, nullable: Boolean = false): WireField =
    WireField(name, type, nullable)
}
