package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Assistant_conversation
import com.valriza.db.Assistant_message
import com.valriza.db.SelectLastAnswers
import com.valriza.db.Skill_resource
import com.valriza.db.TeddDatabase
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.db.nowMillis

/** Historique des conversations de l'assistant — CRUD borné par compétence. */
class AssistantRepository(private val db: TeddDatabase) {

    fun observeConversations(skillId: String): Flow<List<Assistant_conversation>> =
        db.assistantConversationQueries.selectBySkill(skillId).asFlow().mapToList(Dispatchers.Default)

    /** Corbeille : conversations de la compétence supprimées depuis < 30 jours. */
    fun observeTrash(skillId: String, now: Long = nowMillis()): Flow<List<Assistant_conversation>> =
        db.assistantConversationQueries
            .selectTrashBySkill(skillId, now - TRASH_MS)
            .asFlow().mapToList(Dispatchers.Default)

    fun observeMessages(conversationId: String): Flow<List<Assistant_message>> =
        db.assistantMessageQueries.selectByConversation(conversationId)
            .asFlow().mapToList(Dispatchers.Default)

    /** Dernières réponses par conversation de la compétence. */
    fun observeLastAnswers(skillId: String): Flow<List<SelectLastAnswers>> =
        db.assistantMessageQueries.selectLastAnswers(skillId).asFlow().mapToList(Dispatchers.Default)

    /** Crée une conversation vierge ; null si la compétence a déjà [MAX_PER_SKILL] conversations. */
    suspend fun create(skillId: String): String? = withContext(Dispatchers.Default) {
        // Only live conversations count, so a skill at the limit can still hold more in the trash.
        if (db.assistantConversationQueries.countLive(skillId).executeAsOne() >= MAX_PER_SKILL) return@withContext null
        val id = Uuid.random().toString()
        val now = nowMillis()
        db.assistantConversationQueries.insert(id, skillId, null, now, now)
        id
    }

    /** Renomme une conversation. Renvoie un message d'erreur si le titre est invalide (vide ou > [TITLE_MAX]). */
    suspend fun rename(id: String, title: String): String? = withContext(Dispatchers.Default) {
        // Trimming comes first, so a whitespace-only title counts as empty and the length is
        // measured without surrounding spaces.
        val clean = title.trim()
        if (clean.length > TITLE_MAX) return@withContext "Le titre fait au plus $TITLE_MAX caractères."
        if (clean.isEmpty()) return@withContext "Donne un titre à la conversation."
        db.assistantConversationQueries.rename(clean, nowMillis(), id)
        null
    }

    /** Envoie une conversation à la corbeille. */
    suspend fun delete(id: String) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.assistantConversationQueries.softDelete(now, now, id)
    }

    /**
     * Restaure une conversation de la corbeille. Renvoie un message d'erreur si la compétence a
     * déjà [MAX_PER_SKILL] conversations, null sinon.
     */
    suspend fun restore(id: String): String? = withContext(Dispatchers.Default) {
        // An unknown id also returns null, the same result as a successful restore.
        val row = db.assistantConversationQueries.selectByIdAnyState(id).executeAsOneOrNull()
            ?: return@withContext null
        // Trashed conversations do not count toward the limit, so the limit is checked again
        // before a conversation goes back among the live ones.
        if (db.assistantConversationQueries.countLive(row.skill_id).executeAsOne() >= MAX_PER_SKILL)
            return@withContext "La compétence a déjà $MAX_PER_SKILL conversations. Supprimes-en une d'abord."
        db.assistantConversationQueries.restoreFromTrash(nowMillis(), id)
        null
    }

    suspend fun get(id: String): Assistant_conversation? = withContext(Dispatchers.Default) {
        db.assistantConversationQueries.selectByIdAnyState(id).executeAsOneOrNull()
    }

    /** Ressource de compétence, cherchée d'abord avec l'id en minuscules — null si absente. */
    suspend fun resource(id: String): Skill_resource? = withContext(Dispatchers.Default) {
        // The lowercase id is tried first; the id as given is the fallback.
        db.skillResourceQueries.selectById(id.lowercase()).executeAsOneOrNull()
            ?: db.skillResourceQueries.selectById(id).executeAsOneOrNull()
    }

    companion object {
        const val MAX_PER_SKILL = 200
        /**
         * Compared with String.length, which counts UTF-16 units rather than visible characters.
         */
        const val TITLE_MAX = 200
        /**
         * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. observeTrash
         * keeps conversations deleted after now minus this value.
         */
        private const val TRASH_MS = 30L * 24 * 60 * 60 * 1000
    }
}
