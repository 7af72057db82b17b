/*
 * Clears the sync marker on every synchronized table in one bulk operation, so that all rows look
 * unsent again. SyncResetQueries extends TransacterImpl, so it gets both transaction and
 * notifyQueries from the same driver it writes through. markAllDirty first runs 45 UPDATE
 * statements that take no parameters inside a single transaction. Only once that block returns
 * does it notify listeners of the same 45 table names. No state is kept between calls, and calling
 * it twice simply writes the same NULL values again.
 */
package com.valriza.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * Mass-UPDATE-Operationen als Inline-SQL.
 */
class SyncResetQueries(driver: SqlDriver) : TransacterImpl(driver) {

    /** Setzt `synced_at = NULL` auf allen synchronisierten Tabellen (bei
     *  skill_resource und assistant_conversation zusätzlich `push_error`)
     *  in einer Transaktion und benachrichtigt danach die betroffenen Queries. */
    fun markAllDirty() {
        // The updates are wrapped in one transaction so the reset is all or nothing. If any
        // statement throws, the transaction is rolled back and the exception leaves markAllDirty,
        // so the notification below is never reached and listeners never see a half-reset
        // database.
        transaction {
            // The first argument is the driver's statement identifier, and each one in this block
            // is distinct. The last argument is the bind-parameter count, which is zero because no
            // statement takes arguments. An UPDATE without WHERE touches every row, and an empty
            // table simply changes nothing.
            driver.execute(1318622533, """UPDATE user_profile SET synced_at = NULL""", 0)
            driver.execute(1318622534, """UPDATE organization SET synced_at = NULL""", 0)
            driver.execute(1318622535, """UPDATE category SET synced_at = NULL""", 0)
            driver.execute(1318622536, """UPDATE finance_account SET synced_at = NULL""", 0)
            driver.execute(1318622537, """UPDATE finance_category SET synced_at = NULL""", 0)
            driver.execute(1318622538, """UPDATE pomodoro_session SET synced_at = NULL""", 0)
            driver.execute(1318622539, """UPDATE expense_list SET synced_at = NULL""", 0)
            driver.execute(1318622540, """UPDATE focus_session SET synced_at = NULL""", 0)
            driver.execute(1318622541, """UPDATE objective SET synced_at = NULL""", 0)
            driver.execute(1318622542, """UPDATE project SET synced_at = NULL""", 0)
            // projectStatus keeps its camelCase spelling, and the name emitted for it below has to
            // match that string exactly for its listeners to be reached.
            driver.execute(-2072374358, """UPDATE projectStatus SET synced_at = NULL""", 0)
            driver.execute(-2072374357, """UPDATE milestone SET synced_at = NULL""", 0)
            driver.execute(-2072374356, """UPDATE task SET synced_at = NULL""", 0)
            driver.execute(-2072374355, """UPDATE finance_transaction SET synced_at = NULL""", 0)
            driver.execute(-2072374354, """UPDATE expense_list_item SET synced_at = NULL""", 0)
            driver.execute(-2072374353, """UPDATE pomodoro_item SET synced_at = NULL""", 0)
            driver.execute(-2072374352, """UPDATE pomodoro_check SET synced_at = NULL""", 0)
            driver.execute(-2072374351, """UPDATE time_block SET synced_at = NULL""", 0)
            driver.execute(-2072374350, """UPDATE wall_card SET synced_at = NULL""", 0)
            driver.execute(-2072374349, """UPDATE relation_vault SET synced_at = NULL""", 0)
            driver.execute(-2072374327, """UPDATE relation_item SET synced_at = NULL""", 0)
            driver.execute(-2072374326, """UPDATE notebook SET synced_at = NULL""", 0)
            driver.execute(-2072374325, """UPDATE note SET synced_at = NULL""", 0)
            driver.execute(-2072374324, """UPDATE skill SET synced_at = NULL""", 0)
            driver.execute(-2072374323, """UPDATE parcours_step SET synced_at = NULL""", 0)
            driver.execute(-2072374322, """UPDATE asset SET synced_at = NULL""", 0)
            driver.execute(-2072374321, """UPDATE asset_valuation SET synced_at = NULL""", 0)
            driver.execute(-2072374320, """UPDATE flashcard SET synced_at = NULL""", 0)
            driver.execute(-2072374319, """UPDATE objective_reflection SET synced_at = NULL""", 0)
            driver.execute(-2072374318, """UPDATE craving_observation SET synced_at = NULL""", 0)
            driver.execute(-2072374296, """UPDATE timer_state SET synced_at = NULL""", 0)
            driver.execute(-2072374295, """UPDATE competence_family SET synced_at = NULL""", 0)
            driver.execute(-2072374294, """UPDATE competence SET synced_at = NULL""", 0)
            driver.execute(-2072374293, """UPDATE competence_criterion SET synced_at = NULL""", 0)
            driver.execute(-2072374292, """UPDATE portfolio_piece SET synced_at = NULL""", 0)
            driver.execute(-2072374291, """UPDATE portfolio_piece_competence SET synced_at = NULL""", 0)
            driver.execute(-2072374290, """UPDATE mind_map SET synced_at = NULL""", 0)
            driver.execute(-2072374289, """UPDATE mind_map_node SET synced_at = NULL""", 0)
            driver.execute(-2072374288, """UPDATE mind_map_node_note SET synced_at = NULL""", 0)
            driver.execute(-2072374287, """UPDATE attachment SET synced_at = NULL""", 0)
            driver.execute(-2072374265, """UPDATE keychain SET synced_at = NULL""", 0)
            driver.execute(-2072374264, """UPDATE keychain_item SET synced_at = NULL""", 0)
            driver.execute(-2072374263, """UPDATE expense_entry SET synced_at = NULL""", 0)
            // Only skill_resource and assistant_conversation also clear push_error, so after the
            // reset these two tables hold neither a sync stamp nor a stored push failure.
            driver.execute(-2072374262, """UPDATE skill_resource SET synced_at = NULL, push_error = NULL""", 0)
            driver.execute(-2072374261, """UPDATE assistant_conversation SET synced_at = NULL, push_error = NULL""", 0)
        }
        // Notification runs after the transaction block has finished, so listeners fire once for
        // the whole reset rather than once per statement. The identifier groups this notification,
        // and each emitted string is a table name whose registered listeners get notified.
        notifyQueries(479583892) { emit ->
            emit("asset")
            emit("asset_valuation")
            emit("assistant_conversation")
            emit("attachment")
            emit("category")
            emit("competence")
            emit("competence_criterion")
            emit("competence_family")
            emit("craving_observation")
            emit("expense_entry")
            emit("expense_list")
            emit("expense_list_item")
            emit("finance_account")
            emit("finance_category")
            emit("finance_transaction")
            emit("flashcard")
            emit("focus_session")
            emit("keychain")
            emit("keychain_item")
            emit("milestone")
            emit("mind_map")
            emit("mind_map_node")
            emit("mind_map_node_note")
            emit("note")
            emit("notebook")
            emit("objective")
            emit("objective_reflection")
            emit("organization")
            emit("parcours_step")
            emit("pomodoro_check")
            emit("pomodoro_item")
            emit("pomodoro_session")
            emit("portfolio_piece")
            emit("portfolio_piece_competence")
            emit("project")
            emit("projectStatus")
            emit("relation_item")
            emit("relation_vault")
            emit("skill")
            emit("skill_resource")
            emit("task")
            emit("time_block")
            emit("timer_state")
            emit("user_profile")
            // A table added to the UPDATE block but not to this list would be reset without its
            // listeners hearing about it.
            emit("wall_card")
        }
    }
}
