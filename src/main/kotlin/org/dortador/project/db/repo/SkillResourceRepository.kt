/*
 * Keeps a skill's resources (links, texts and imported files) in the SQLDelight database and
 * exposes them as flows for the live list, the trash and the file attachments. Each add method
 * runs its ResourceRules checks, the 300-item quota and a duplicate check, then calls the private
 * insert, which picks a random id and a rank after the current maximum. Rejections come back as
 * Added.Problem messages, not exceptions. File imports write the resource, blob and attachment row
 * in one transaction, and every suspend method runs on Dispatchers.Default.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Attachment
import com.valriza.db.Skill_resource
import com.valriza.db.TeddDatabase
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.crypto.Pbkdf2
import org.dortador.project.db.nowMillis
import org.dortador.project.resources.PickedFile
import org.dortador.project.resources.ResourceRules

/** Ressources d'une compétence : liens, textes et fichiers. */
@OptIn(ExperimentalUuidApi::class)
class SkillResourceRepository(private val db: TeddDatabase) {

    fun observeBySkill(skillId: String): Flow<List<Skill_resource>> =
        db.skillResourceQueries.selectBySkill(skillId).asFlow()
            .mapToList(Dispatchers.Default)

    /**
     * The cutoff passed to the query is now minus 30 days. Because now is a default argument, it
     * is computed once when the flow is built, not again on each emission.
     */
    fun observeTrash(skillId: String, now: Long = nowMillis()): Flow<List<Skill_resource>> =
        db.skillResourceQueries.selectTrashBySkill(skillId, now - TRASH_MS).asFlow()
            .mapToList(Dispatchers.Default)

    /** Les pièces attachées aux ressources. */
    fun observeFiles(): Flow<List<Attachment>> =
        db.attachmentQueries.selectByOwnerKind(OWNER).asFlow().mapToList(Dispatchers.Default)

    /**
     * The query's Long count is narrowed to Int.
     */
    suspend fun countLive(skillId: String): Int = withContext(Dispatchers.Default) {
        db.skillResourceQueries.countLive(skillId).executeAsOne().toInt()
    }

    suspend fun addLink(skillId: String, url: String, title: String): Added = withContext(Dispatchers.Default) {
        // The trimmed URL is validated, keyed and stored. The title is validated as given and only
        // trimmed when stored.
        val clean = url.trim()
        // Checks run in order (URL, title, quota, duplicate), and the first message found is
        // returned.
        ResourceRules.urlProblem(clean)?.let { return@withContext Added.Problem(it) }
        ResourceRules.titleProblem(title)?.let { return@withContext Added.Problem(it) }
        quotaProblem(skillId)?.let { return@withContext Added.Problem(it) }
        val key = ResourceRules.urlKey(clean)
        // Two links count as the same when their urlKey values match, even if the raw strings
        // differ. A stored null url is compared as an empty string.
        val seen = db.skillResourceQueries.selectLinks(skillId).executeAsList()
            .any { ResourceRules.urlKey(it.url.orEmpty()) == key }
        if (seen) return@withContext Added.Problem("Ce lien est déjà dans la compétence.")
        Added.Done(insert(skillId, origin = "link", format = "html", title = title.trim(), url = clean, body = null))
    }

    suspend fun addText(skillId: String, title: String, body: String, markdown: Boolean): Added =
        withContext(Dispatchers.Default) {
            // The body is stored exactly as given, without trimming.
            ResourceRules.bodyProblem(body)?.let { return@withContext Added.Problem(it) }
            ResourceRules.titleProblem(title)?.let { return@withContext Added.Problem(it) }
            quotaProblem(skillId)?.let { return@withContext Added.Problem(it) }
            Added.Done(
                insert(
                    skillId,
                    origin = "text",
                    format = if (markdown) "markdown" else "text",
                    title = title.trim(),
                    url = null,
                    body = body,
                ),
            )
        }

    /**
     * Importe un fichier : la ressource, le blob et la pièce (`owner_kind = skill_resource`)
     * sont écrits ensemble, dans une transaction.
     */
    suspend fun addFile(skillId: String, title: String, file: PickedFile): Added =
        withContext(Dispatchers.Default) {
            ResourceRules.fileProblem(file.name, file.bytes)?.let { return@withContext Added.Problem(it) }
            ResourceRules.titleProblem(title)?.let { return@withContext Added.Problem(it) }
            quotaProblem(skillId)?.let { return@withContext Added.Problem(it) }

            // fileProblem has already run, but kindOf can still return null for a name it cannot
            // map, so that case is rejected here.
            val kind = ResourceRules.kindOf(file.name)
                ?: return@withContext Added.Problem("Ce type de fichier n'est pas accepté.")
            // Duplicates are found by the SHA-256 hex of the bytes against this skill's resource
            // attachments, so the same content under another name is refused.
            val sha = ResourceRules.hex(Pbkdf2.sha256(file.bytes))
            val twin = db.attachmentQueries.selectResourceShas(skillId).executeAsList().contains(sha)
            if (twin) return@withContext Added.Problem("Ce fichier est déjà dans la compétence.")

            // One timestamp is shared by the resource, the blob and the attachment rows.
            val now = nowMillis()
            val blobId = Uuid.random().toString()
            // Assigned inside the transaction lambda so the new id can be returned after it
            // commits.
            var resourceId = ""
            db.transaction {
                resourceId = insert(
                    skillId,
                    origin = "file",
                    format = kind.format,
                    title = title.trim(),
                    url = null,
                    body = null,
                    now = now,
                )
                db.fileBlobQueries.put(blobId, file.bytes, now)
                // The blob id is reused as the attachment id, and the attachment's owner_id points
                // at the new resource.
                db.attachmentQueries.insert(
                    id = blobId,
                    owner_kind = OWNER,
                    owner_id = resourceId,
                    // Ne garde que le nom, sans le chemin.
                    file_name = file.name.substringAfterLast('/').substringAfterLast('\\'),
                    mime_type = ResourceRules.mimeOf(kind, file.name),
                    size_bytes = file.bytes.size.toLong(),
                    storage_key = null,
                    sha256 = sha,
                    width = null,
                    height = null,
                    status = "pending",
                    order_index = 0,
                    created_at = now,
                    updated_at = now,
                )
            }
            Added.Done(resourceId)
        }

    /** `null` si modifié. */
    suspend fun rename(id: String, title: String): String? = withContext(Dispatchers.Default) {
        // Returns the validation message when the title is refused; otherwise updates the row and
        // returns null.
        ResourceRules.titleProblem(title)?.let { return@withContext it }
        db.skillResourceQueries.rename(title.trim(), nowMillis(), id)
        null
    }

    /** Permute les rangs de deux ressources ; à rang égal, a passe juste après b. */
    suspend fun swap(a: Skill_resource, b: Skill_resource): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // With ranks 1024 and 2048, a gets 2048 and b gets 1024. With both at 1024, a gets 1025
        // and b keeps 1024, which uses the room that GAP leaves between ranks.
        val (orderA, orderB) = if (a.order_index == b.order_index) {
            a.order_index to (a.order_index + 1)
        } else {
            a.order_index to b.order_index
        }
        // Both updates share a transaction so the two ranks change together.
        db.transaction {
            db.skillResourceQueries.setOrder(orderB, now, a.id)
            db.skillResourceQueries.setOrder(orderA, now, b.id)
        }
    }

    suspend fun delete(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The same timestamp fills both time parameters of softDelete.
        db.skillResourceQueries.softDelete(now, now, id)
    }

    suspend fun restore(id: String): Unit = withContext(Dispatchers.Default) {
        db.skillResourceQueries.restoreFromTrash(nowMillis(), id)
    }

    /**
     * Counts only live resources, so a skill that already has 300 is refused and the total stays
     * at most 300.
     */
    private fun quotaProblem(skillId: String): String? =
        if (db.skillResourceQueries.countLive(skillId).executeAsOne() >= 300L) {
            "La compétence a déjà 300 ressources. " +
                "Supprime-en une pour en ajouter."
        } else {
            null
        }

    /** Nouveau rang : après le dernier, avec un écart de [GAP]. */
    private fun insert(
        skillId: String,
        origin: String,
        format: String,
        title: String,
        url: String?,
        body: String?,
        now: Long = nowMillis(),
    ): String {
        val id = Uuid.random().toString()
        // The new rank is the current maximum plus GAP, for example 2048 + 1024 = 3072.
        val order = db.skillResourceQueries.maxOrder(skillId).executeAsOne() + GAP
        db.skillResourceQueries.insert(
            id = id,
            skill_id = skillId,
            step_id = null,
            origin = origin,
            format = format,
            title = title,
            url = url,
            body = body,
            order_index = order,
            created_at = now,
            updated_at = now,
        )
        return id
    }

    /** Résultat d'un ajout : l'identifiant créé, ou le message à montrer. */
    sealed interface Added {
        /**
         * Carries the id of the created resource.
         */
        data class Done(val id: String) : Added
        /**
         * Carries the message to show the user.
         */
        data class Problem(val message: String) : Added
    }

    companion object {
        /** Discriminant `attachment.owner_kind` des pièces de ressources. */
        const val OWNER = "skill_resource"

        /** Écart entre deux rangs successifs. */
        private const val GAP = 1024L

        /**
         * 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
         */
        private const val TRASH_MS = 30L * 24 * 60 * 60 * 1000
    }
}
