package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList

import com.valriza.db.Expense_entry
import com.valriza.db.Expense_list
import com.valriza.db.Expense_list_item
import com.valriza.db.TeddDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/**
 * Persistensi Checklist Pengeluaran + item + entri cicilan. Dua jalur selesai: satu-tap
 * ([markDone] — catat satu pengeluaran sekaligus tandai selesai) dan berbutir-halus
 * ([addEntry] n kali lalu [toggleItemDone]; actual item = total entri).
 */
class ExpenseListRepository(private val db: TeddDatabase) {

    fun observeAll(): Flow<List<Expense_list>> =
        db.expenseListQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeAllItems(): Flow<List<Expense_list_item>> =
        db.expenseListItemQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeItems(listId: String): Flow<List<Expense_list_item>> =
        db.expenseListItemQueries.selectByList(listId).asFlow().mapToList(Dispatchers.Default)

    suspend fun createList(
        name: String,
        description: String? = null,
        status: String = "active",
        date: String? = null,
        orderIndex: Long = 0,
        id: String = newId("el"),
    ): String = withContext(Dispatchers.Default) {
        // Created and updated timestamps start equal.
        val now = nowMillis()
        db.expenseListQueries.insert(
            id, name, description, status, date,
            "once", null, null, "reset", orderIndex, now, now,
        )
        id
    }

    /**
     * Salin list dengan nama baru beserta item yang belum dihapus (tanpa actual, belum
     * selesai, urutan ulang dari 0). Mengembalikan id list baru, atau null bila sumber tak ada.
     */
    suspend fun cloneList(sourceId: String, newName: String): String? = withContext(Dispatchers.Default) {
        // The source is searched among the rows selectAll returns. If it is not there, nothing is
        // created.
        val source = db.expenseListQueries.selectAll().executeAsList().firstOrNull { it.id == sourceId }
            ?: return@withContext null
        // The clone's order index is one after the source's.
        val newId = createList(newName, source.description, "active", source.date, source.order_index + 1)
        db.expenseListItemQueries.selectByList(sourceId).executeAsList()
            .filter { it.is_deleted == 0L }
            .forEachIndexed { index, item ->
                createItem(newId, item.name, item.planned, null, item.cat_id, false, index.toLong())
            }
        newId
    }

    /** Ganti nama + deskripsi + status + tanggal + urutan (edit metadata). */
    suspend fun updateList(id: String, name: String, description: String?, status: String, dateIso: String?, orderIndex: Long): Unit =
        withContext(Dispatchers.Default) {
            db.expenseListQueries.update(name, description, status, dateIso, orderIndex, nowMillis(), id)
        }

    /** Atur recurrence + mode reset + next_reset_date. */
    suspend fun setRecurrence(id: String, recurrence: String, resetMode: String, nextResetDate: String?): Unit =
        withContext(Dispatchers.Default) {
            db.expenseListQueries.setRecurrence(recurrence, resetMode, nextResetDate, nowMillis(), id)
        }

    /**
     * Reset Checklist: soft-delete semua entri cicilan list lalu set ulang semua item ke
     * keadaan awal, dalam satu transaksi.
     */
    suspend fun resetItems(listId: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // Entries and items are reset together, so no item is left pointing at entries that were
        // already removed.
        db.transaction {
            db.expenseEntryQueries.softDeleteForList(now, now, listId)
            db.expenseListItemQueries.resetForList(now, listId)
        }
    }

    /**
     * Arsip satu periode checklist recurring sebelum direset.
     *
     * Membuat salinan list (status archived) + salinan per item (planned + actual + selesai)
     * + salinan tiap entri cicilan tanpa tx_id (arsip tak boleh membangkitkan transaksi
     * finance) agar rincian bisa direkonstruksi.
     *
     * Dipanggil sebelum reset, [source] membawa state lama. Id arsip deterministik dari
     * [periodLabel], jadi pemanggilan ulang untuk periode yang sama tak menggandakan arsip.
     * Mengembalikan id arsip, atau null bila sudah ada atau tak ada yang perlu diarsip.
     */
    suspend fun archiveSnapshot(source: Expense_list, periodLabel: String): String? =
        withContext(Dispatchers.Default) {
            val snapId = snapshotId(source.id, periodLabel)
            val items = db.expenseListItemQueries.selectByList(source.id).executeAsList()
            // Periode yang sama sekali belum dicentang dan tanpa actual tak diarsip.
            val anyDone = items.any { it.is_done == 1L || (it.actual_ ?: 0L) != 0L }
            if (!anyDone) return@withContext null
            db.transactionWithResult {
                // The existence check runs inside the same transaction as the inserts, so two
                // calls for one period cannot both write copies.
                if (db.expenseListQueries.selectByIdAnyState(snapId).executeAsOneOrNull() != null)
                    return@transactionWithResult null // sudah diarsip
                val now = nowMillis()
                db.expenseListQueries.insert(
                    snapId, "${source.name} · $periodLabel", source.description,
                    "archived", source.last_reset_date ?: source.date,
                    "once", null, null, "reset", source.order_index, now, now,
                )
                for (item in items) {
                    // Copy ids are built from the snapshot id and the source ids, so they are
                    // deterministic per period, like the snapshot id itself.
                    val copyId = "${snapId}_${item.id}"
                    db.expenseListItemQueries.insert(
                        copyId, snapId, item.name, item.planned, item.actual_, item.cat_id,
                        item.is_done, item.order_index, now, now,
                    )
                    for (e in db.expenseEntryQueries.selectByItem(item.id).executeAsList()) {
                        db.expenseEntryQueries.insert(
                            "${copyId}_${e.id}", copyId, e.label, e.amount, e.date, e.note,
                            null, e.order_index, now, now,
                        )
                    }
                }
                snapId
            }
        }

    /** Id deterministik satu periode terarsip. */
    fun snapshotId(listId: String, periodLabel: String): String = "${listId}_snap_$periodLabel"

    /** Majukan siklus reset recurring + catat kapan terakhir di-reset. */
    suspend fun advanceReset(id: String, lastResetDate: String, nextResetDate: String): Unit =
        withContext(Dispatchers.Default) {
            db.expenseListQueries.advanceReset(lastResetDate, nextResetDate, nowMillis(), id)
        }

    suspend fun softDeleteList(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.expenseListQueries.softDelete(now, now, id)
    }

    suspend fun createItem(
        listId: String, name: String, planned: Long, actual: Long? = null, categoryId: String? = null,
        isDone: Boolean = false, orderIndex: Long = 0, id: String = newId("eli"),
    ): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.expenseListItemQueries.insert(id, listId, name, planned, actual, categoryId, if (isDone) 1L else 0L, orderIndex, now, now)
        id
    }

    /** Ganti nama/planned/actual/kategori/done/urutan (edit berbutir; TIDAK auto-transaksi). */
    suspend fun updateItem(id: String, name: String, planned: Long, actual: Long?, catId: String?, isDone: Boolean, orderIndex: Long): Unit =
        withContext(Dispatchers.Default) {
            db.expenseListItemQueries.update(name, planned, actual, catId, if (isDone) 1L else 0L, orderIndex, nowMillis(), id)
        }

    /** Centang/lepas centang done. */
    suspend fun toggleItemDone(id: String): Unit = withContext(Dispatchers.Default) {
        db.expenseListItemQueries.toggleDone(nowMillis(), id)
    }
    suspend fun softDeleteItem(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.expenseListItemQueries.softDelete(now, now, id)
    }

    // --- Entri cicilan per item -------------------

    fun observeAllEntries(): Flow<List<Expense_entry>> =
        db.expenseEntryQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    /**
     * Catat 1 cicilan (n kali per item sebelum ditandai selesai). Entri bebas-buku
     * (tx_id NULL). Actual item = total entri — direfresh di dalam transaksi yang sama.
     */
    suspend fun addEntry(itemId: String, label: String, amount: Long, date: String?, note: String?, id: String = newId("ee")): String =
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            db.transaction {
                // Label is trimmed, and a blank note is stored as null. tx_id is null, so this
                // entry has no effect on any balance.
                db.expenseEntryQueries.insert(id, itemId, label.trim(), amount, date, note?.trim()?.ifBlank { null }, null, 0, now, now)
                refreshActual(itemId, now)
            }
            id
        }

    /**
     * Pembayaran nyata — entri dan transaksi finance expense dibuat bersama dalam satu
     * transaksi. n pembayaran = n transaksi.
     */
    suspend fun addEntryPaid(
        item: Expense_list_item, label: String, amount: Long, date: String?, note: String?,
        accountId: String, id: String = newId("ee"), txId: String = newId("tx"),
    ): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // A paid entry always gets a date: TODAY_ISO when none is given. The same day is stored on
        // both the transaction and the entry.
        val day = date ?: TODAY_ISO
        db.transaction {
            db.financeTransactionQueries.insert(
                txId, day, accountId, null, item.cat_id, "expense", amount,
                "${item.name} · ${label.trim()}", null, now, now,
            )
            // The balance effect is applied in the same transaction as the insert, so a failure
            // leaves neither the transaction nor the effect.
            FinanceTransactionRepository.applyEffectsNow(db, "expense", accountId, null, amount, +1, now)
            db.expenseEntryQueries.insert(id, item.id, label.trim(), amount, day, note?.trim()?.ifBlank { null }, txId, 0, now, now)
            refreshActual(item.id, now)
        }
        id
    }

    /**
     * Koreksi entri: bila tertaut transaksi finance yang masih hidup, efek lama dibalik,
     * transaksi diperbarui, lalu efek baru diterapkan. Entri bebas-buku cukup diedit.
     */
    suspend fun updateEntry(entry: Expense_entry, label: String, amount: Long, date: String?, note: String?): Unit =
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            db.transaction {
                // A transaction that is already soft-deleted is treated like a bookless entry: no
                // reversal, only the entry is edited.
                val tx = entry.tx_id?.let { db.financeTransactionQueries.selectByIdAnyState(it).executeAsOneOrNull() }
                    ?.takeIf { it.is_deleted == 0L }
                if (tx != null) {
                    FinanceTransactionRepository.applyEffectsNow(db, tx.type, tx.account_id, tx.to_account_id, tx.amount, -1, now)
                    // This keeps the item-name prefix written by addEntryPaid ("name · label") and
                    // swaps only the label. If there is no " · ", the whole old description
                    // becomes the prefix. A null description leaves just the label.
                    val newDesc = tx.description?.substringBefore(" · ")?.let { "$it · ${label.trim()}" } ?: label.trim()
                    db.financeTransactionQueries.update(
                        date ?: tx.date, tx.account_id, tx.to_account_id, tx.cat_id, tx.type, amount,
                        newDesc, tx.fund_id, now, tx.id,
                    )
                    FinanceTransactionRepository.applyEffectsNow(db, tx.type, tx.account_id, tx.to_account_id, amount, +1, now)
                }
                db.expenseEntryQueries.update(label.trim(), amount, date, note?.trim()?.ifBlank { null }, now, entry.id)
                refreshActual(entry.item_id, now)
            }
        }

    /**
     * Soft-delete entri beserta transaksi finance pasangannya (efek saldo dibalik).
     * Entri bebas-buku langsung dihapus.
     */
    suspend fun deleteEntry(entry: Expense_entry): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.transaction {
            // Cek hidup sebelum reversal efek — tanpa cek ini, hapus berulang bisa
            // membalik saldo lebih dari sekali.
            val tx = entry.tx_id?.let { db.financeTransactionQueries.selectByIdAnyState(it).executeAsOneOrNull() }
                ?.takeIf { it.is_deleted == 0L }
            if (tx != null) {
                // The balance reversal uses the amount stored on the transaction, not the entry's
                // amount.
                db.financeTransactionQueries.softDelete(now, now, tx.id)
                FinanceTransactionRepository.applyEffectsNow(db, tx.type, tx.account_id, tx.to_account_id, tx.amount, -1, now)
            }
            db.expenseEntryQueries.softDelete(now, now, entry.id)
            refreshActual(entry.item_id, now)
        }
    }

    suspend fun paidForItem(itemId: String): Long = withContext(Dispatchers.Default) {
        db.expenseEntryQueries.paidForItem(itemId).executeAsOne()
    }

    /**
     * Selesaikan item sekali tap. Catat transaksi expense sebesar sisa yang belum dibayar
     * ([actual] dikurangi total entri) di [accountId], lalu set `actual_` = [actual] dan
     * `is_done` = 1. Mengembalikan jumlah yang dicatat.
     */
    suspend fun markDone(
        item: Expense_list_item, actual: Long, accountId: String, date: String, description: String,
    ): Long = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // Hanya sisa di luar entri cicilan — item yang diselesaikan lagi bernilai due 0,
        // tak ditagih dua kali.
        db.transactionWithResult {
            // Only the part of actual not yet covered by installment entries is charged. For
            // example, actual 150000 with entries totalling 100000 gives due 50000; entries
            // totalling 200000 give due 0, so no finance transaction is written and the item is
            // still marked done.
            val alreadyDone = db.expenseListItemQueries.selectById(item.id).executeAsOneOrNull()?.is_done == 1L
            val due = if (alreadyDone) 0L else (actual - db.expenseEntryQueries.paidForItem(item.id).executeAsOne()).coerceAtLeast(0)
            if (due > 0) {
                db.financeTransactionQueries.insert(
                    newId("tx"), date, accountId, null, item.cat_id, "expense", due,
                    description, null, now, now,
                )
                FinanceTransactionRepository.applyEffectsNow(db, "expense", accountId, null, due, +1, now)
            }
            // This sets actual_ to the given amount, not to the entry total. A later addEntry,
            // updateEntry or deleteEntry runs refreshActual and overwrites it with the entry
            // total.
            db.expenseListItemQueries.update(
                item.name, item.planned, actual, item.cat_id, 1L, item.order_index, now, item.id,
            )
            due
        }
    }

    /** Actual item = total entri — dipanggil dalam transaksi yang sama. */
    private fun refreshActual(itemId: String, now: Long) {
        val t = db.expenseEntryQueries.totalForItem(itemId).executeAsOne()
        // With no entries, actual becomes null rather than 0, which keeps "nothing recorded" apart
        // from a zero total.
        db.expenseListItemQueries.setActual(if (t.n > 0) t.total else null, now, itemId)
    }
}
