/*
 * Maps two assistant tables, conversations and messages, onto the generic sync steps through one
 * shared object. Each method takes an EntityKind and sends AssistantConversation to the
 * conversation queries, and every other kind to the message queries or to an empty result.
 * Outgoing reads (the dirty and full lists) only ever yield conversations, turned into RemoteRow
 * values. Incoming rows of either kind are written with insertFromRemote, updateFromRemote,
 * softDeleteFromRemote or restoreIfDeleted. Payload fields missing from a remote row fall back to
 * fixed defaults, and markRefused works on conversations only.
 */
package org.dortador.project.sync

import app.cash.sqldelight.Query
import com.valriza.db.Assistant_conversation
import com.valriza.db.Assistant_message
import com.valriza.db.TeddDatabase

internal object AssistantSyncOps {

    /**
     * Non-conversation kinds get the message table's selectNone query, in line with selectDirty
     * below, which returns an empty list for them.
     */
    fun dirtyQuery(entity: EntityKind, db: TeddDatabase): Query<*> =
        if (entity == EntityKind.AssistantConversation) db.assistantConversationQueries.selectDirty()
        else db.assistantMessageQueries.selectNone()

    fun selectDirty(entity: EntityKind, db: TeddDatabase): List<RemoteRow> =
        if (entity == EntityKind.AssistantConversation) {
            // Each dirty conversation row becomes a RemoteRow through conversation(), so its
            // payload carries only skill_id, title and created_at.
            db.assistantConversationQueries.selectDirty().executeAsList().map { it.conversation() }
        } else emptyList()

    fun selectAll(entity: EntityKind, db: TeddDatabase): List<RemoteRow> =
        if (entity == EntityKind.AssistantConversation) {
            db.assistantConversationQueries.selectAll().executeAsList()
                .filter { it.push_error == null }
                .map { it.conversation() }
        } else emptyList()

    fun markSynced(entity: EntityKind, db: TeddDatabase, id: String, updatedAt: Long, syncedAt: Long) {
        if (entity == EntityKind.AssistantConversation) {
            // The query takes syncedAt first, then id and updatedAt, and the message variant uses
            // the same order.
            db.assistantConversationQueries.markSynced(syncedAt, id, updatedAt)
        } else {
            db.assistantMessageQueries.markSynced(syncedAt, id, updatedAt)
        }
    }

    fun selectByIdAnyState(entity: EntityKind, db: TeddDatabase, id: String): LocalSnapshot? =
        if (entity == EntityKind.AssistantConversation) {
            // The result is null when no row has this id. is_deleted is stored as a Long and only
            // the value 1 counts as deleted, so 0 or 2 both read as live.
            db.assistantConversationQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        } else {
            db.assistantMessageQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        }

    fun insertFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        if (entity == EntityKind.AssistantConversation) {
            // Missing payload fields take defaults: skill_id becomes an empty string and
            // created_at falls back to the row's updatedAt. For example, a payload without
            // created_at and an updatedAt of 1000 inserts created_at 1000.
            db.assistantConversationQueries.insertFromRemote(
                id = row.id,
                skill_id = str(p, "skill_id") ?: "",
                title = str(p, "title"),
                created_at = long_(p, "created_at") ?: row.updatedAt,
                last_message_at = long_(p, "last_message_at"),
                updated_at = row.updatedAt,
            )
        } else {
            // Message defaults are role assistant, status complete, and an empty conversation_id
            // and content. synced_at is set to updatedAt, so a row received from the remote is
            // stored with both stamps equal.
            db.assistantMessageQueries.insertFromRemote(
                id = row.id,
                conversation_id = str(p, "conversation_id") ?: "",
                role = str(p, "role") ?: "assistant",
                content = str(p, "content") ?: "",
                sources = str(p, "sources"),
                status = str(p, "status") ?: "complete",
                error_code = str(p, "error_code"),
                created_at = long_(p, "created_at") ?: row.updatedAt,
                updated_at = row.updatedAt,
                synced_at = row.updatedAt,
            )
        }
    }

    fun updateFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        if (entity == EntityKind.AssistantConversation) {
            // Unlike the insert, the update leaves created_at untouched, and a missing skill_id
            // still overwrites the stored one with an empty string.
            db.assistantConversationQueries.updateFromRemote(
                skill_id = str(p, "skill_id") ?: "",
                title = str(p, "title"),
                last_message_at = long_(p, "last_message_at"),
                updated_at = row.updatedAt,
                id = row.id,
            )
        } else {
            // Messages likewise keep created_at and again set synced_at to the remote updatedAt.
            db.assistantMessageQueries.updateFromRemote(
                conversation_id = str(p, "conversation_id") ?: "",
                role = str(p, "role") ?: "assistant",
                content = str(p, "content") ?: "",
                sources = str(p, "sources"),
                status = str(p, "status") ?: "complete",
                error_code = str(p, "error_code"),
                updated_at = row.updatedAt,
                synced_at = row.updatedAt,
                id = row.id,
            )
        }
    }

    fun softDeleteFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow, deletedAt: Long) {
        if (entity == EntityKind.AssistantConversation) {
            // deletedAt comes from the caller, while the new updated_at is the remote row's. The
            // message query receives row.updatedAt in two positions.
            db.assistantConversationQueries.softDelete(deletedAt, row.updatedAt, row.id)
        } else {
            db.assistantMessageQueries.softDelete(deletedAt, row.updatedAt, row.updatedAt, row.id)
        }
    }

    fun restoreIfDeleted(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        if (entity == EntityKind.AssistantConversation) {
            // The remote updatedAt becomes the restored row's stamp, and the message query again
            // takes it in two positions.
            db.assistantConversationQueries.restore(row.updatedAt, row.id)
        } else {
            db.assistantMessageQueries.restore(row.updatedAt, row.updatedAt, row.id)
        }
    }

    /**
     * Takes no EntityKind: a refusal reason is only recorded on the conversation table.
     */
    fun markRefused(db: TeddDatabase, id: String, reason: String) {
        db.assistantConversationQueries.markRefused(reason, id)
    }

    /**
     * Builds the outgoing row: it is marked deleted only when is_deleted is exactly 1, deleted_at
     * is passed through as is, and the payload has three keys.
     */
    private fun Assistant_conversation.conversation() = RemoteRow(
        id = id,
        updatedAt = updated_at,
        isDeleted = is_deleted == 1L,
        deletedAt = deleted_at,
        payload = mapOf(
            "skill_id" to skill_id,
            "title" to title,
            "created_at" to created_at,
        ),
    )
}
