package org.dortador.project.ui.finance

import com.valriza.db.Expense_list
import org.dortador.project.db.DateMath
import org.dortador.project.db.TeddRepositories

/** Enregistre la liste des charges puis sa récurrence — même chemin pour la
 *  création et l'édition. */
suspend fun saveExpenseList(
    existing: Expense_list?,
    repos: TeddRepositories,
    draft: ListDraft,
    model: FinanceModel,
) {
    val listId: String
    if (existing == null) {
        // A new list goes at the end: its order index equals the count of lists already loaded in
        // the model.
        listId = repos.expenseLists.createList(
            draft.name, draft.description, draft.status, draft.date,
            orderIndex = model.expenseLists.size.toLong(),
        )
    } else {
        listId = existing.id
        // Editing keeps the stored order index, so the list keeps its position.
        repos.expenseLists.updateList(
            id = listId,
            name = draft.name,
            description = draft.description,
            status = draft.status,
            dateIso = draft.date,
            orderIndex = existing.order_index,
        )
    }
    applyListRecurrence(
        repos,
        listId = listId,
        recurrence = draft.recurrence,
        resetMode = draft.resetMode,
        existing = existing,
    )
}

/**
 * Writes the list's recurrence when it changed: a one-off list has no next reset, a recurring one
 * gets its next reset date after today (from its current next date when it had one).
 */
internal suspend fun applyListRecurrence(
    repos: TeddRepositories,
    listId: String,
    recurrence: String,
    resetMode: String,
    existing: Expense_list?,
) {
    if (existing != null && existing.recurrence == recurrence && existing.reset_mode == resetMode) return
    val next = if (recurrence == "once") null
        else DateMath.nextAfter(existing?.next_reset_date ?: existing?.date, TODAY_ISO, recurrence)
    repos.expenseLists.setRecurrence(listId, recurrence, resetMode, next)
}
