package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.valriza.db.Mind_map
import com.valriza.db.Mind_map_node
import com.valriza.db.Mind_map_node_note
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.ParentKind
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/**
 * Les cartes heuristiques : l'arbre des nœuds, leurs notes, et la **matérialisation**
 * — l'extraction de la forme d'une compétence (ses objectifs, jalons, tâches, cartes
 * mémoire) vers un `Mind_map` dont les nœuds **pointent** vers ces entités.
 *
 * L'extraction ne crée que les nœuds **absents** (idempotence par
 * `(source_kind, source_id)`) : elle ne duplique jamais.
 */
class MindMapRepository(internal val db: TeddDatabase) {

    // region Observation (live)

    fun observeAll(): Flow<List<Mind_map>> =
        db.mindMapQueries.selectAll()
            .asFlow().mapToList(Dispatchers.Default)

    /** Une carte, suivie en direct. */
    fun observeById(id: String): Flow<Mind_map?> =
        db.mindMapQueries.selectById(id).asFlow().mapToOneOrNull(Dispatchers.Default)

    fun observeBySkill(skillId: String): Flow<List<Mind_map>> =
        db.mindMapQueries.selectBySkill(skillId).asFlow().mapToList(Dispatchers.Default)

    /** Les cartes attachées à un objectif. */
    fun observeByObjective(objectiveId: String): Flow<List<Mind_map>> =
        db.mindMapQueries.selectByObjective(objectiveId).asFlow().mapToList(Dispatchers.Default)

    fun observeNodes(mapId: String): Flow<List<Mind_map_node>> =
        db.mindMapNodeQueries.selectByMap(mapId).asFlow().mapToList(Dispatchers.Default)

    fun observeLinks(mapId: String): Flow<List<Mind_map_node_note>> =
        db.mindMapNodeNoteQueries.selectByMap(mapId).asFlow().mapToList(Dispatchers.Default)

    fun observeLinksOfNode(nodeId: String): Flow<List<Mind_map_node_note>> =
        db.mindMapNodeNoteQueries.selectByNode(nodeId).asFlow().mapToList(Dispatchers.Default)

    // endregion
    // region Lectures ponctuelles

    suspend fun get(id: String): Mind_map? = withContext(Dispatchers.Default) {
        db.mindMapQueries.selectById(id).executeAsOneOrNull()
    }

    suspend fun nodes(mapId: String): List<Mind_map_node> = withContext(Dispatchers.Default) {
        db.mindMapNodeQueries.selectByMap(mapId).executeAsList()
    }

    /** La première carte rattachée à une compétence, s'il y en a une. */
    suspend fun firstBySkill(skillId: String): Mind_map? = withContext(Dispatchers.Default) {
        // "First" means the first row in the order selectBySkill returns.
        db.mindMapQueries.selectBySkill(skillId).executeAsList().firstOrNull()
    }

    // endregion
    // region Carte

    /** Crée une carte vide (un nœud-racine au titre). */
    suspend fun create(
        title: String,
        skillId: String? = null,
        objectiveId: String? = null,
        color: String? = null,
    ): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        val id = newId("mm")
        // The map and its root node are created together, so a map never exists without its root.
        // The root has no parent and order 0.
        db.transaction {
            db.mindMapQueries.insert(
                id = id, title = title.trim(), color = color,
                skill_id = skillId, objective_id = objectiveId,
                order_index = 0L, updated_at = now, created_at = now,
            )
            db.mindMapNodeQueries.insert(
                id = newId("mmn"), map_id = id, parent_id = null, text = title.trim(),
                color = null,
                source_kind = null, source_id = null,
                order_index = 0L, updated_at = now, created_at = now,
            )
        }
        id
    }

    // endregion
    // region Arbre

    /** Ajoute un enfant (en fin de fratrie). Renvoie le nouvel id. */
    suspend fun addChild(parentId: String, text: String = ""): String? =
        withContext(Dispatchers.Default) {
            // An unknown parent returns null and writes nothing.
            val parent = db.mindMapNodeQueries.selectById(parentId).executeAsOneOrNull()
                ?: return@withContext null
            val now = nowMillis()
            // The new child goes after the last row returned by selectChildren; a first child gets
            // GAP (1024).
            val last = db.mindMapNodeQueries.selectChildren(parentId).executeAsList().lastOrNull()
            val id = newId("mmn")
            db.mindMapNodeQueries.insert(
                id = id, map_id = parent.map_id, parent_id = parentId, text = text, color = null,
                source_kind = null, source_id = null,
                order_index = (last?.order_index ?: 0L) + GAP,
                updated_at = now, created_at = now,
            )
            id
        }

    /** Ajoute un frère juste après [nodeId]. La racine n'a pas de frère. */
    suspend fun addSibling(nodeId: String, text: String = ""): String? =
        withContext(Dispatchers.Default) {
            val node = db.mindMapNodeQueries.selectById(nodeId).executeAsOneOrNull()
                ?: return@withContext null
            // The root has no parent, so it can have no sibling, and this returns null.
            val parentId = node.parent_id ?: return@withContext null
            val now = nowMillis()
            val id = newId("mmn")
            // The transaction groups a possible respacing of siblings with the insert, so both
            // apply or neither does.
            db.transaction {
                val after = orderAfter(parentId, nodeId, now)
                db.mindMapNodeQueries.insert(
                    id = id, map_id = node.map_id, parent_id = parentId, text = text, color = null,
                    source_kind = null, source_id = null,
                    order_index = after, updated_at = now, created_at = now,
                )
            }
            id
        }

    suspend fun rename(nodeId: String, text: String) {
        withContext(Dispatchers.Default) {
            val node = db.mindMapNodeQueries.selectById(nodeId).executeAsOneOrNull() ?: return@withContext
            val clean = text.trim()
            // Comparing the trimmed text avoids a write and an updated_at bump when only
            // whitespace differs.
            if (clean == node.text) return@withContext
            val now = nowMillis()
            db.transaction {
                db.mindMapNodeQueries.setText(text = clean, updated_at = now, id = nodeId)
                // La racine **est** la carte : la renommer ici renomme la carte.
                if (node.parent_id == null) {
                    db.mindMapQueries.setTitle(title = clean, updated_at = now, id = node.map_id)
                }
            }
        }
    }

    /** Couleur d'un nœud. */
    suspend fun setNodeColor(nodeId: String, color: String?) {
        withContext(Dispatchers.Default) {
            db.mindMapNodeQueries.setColor(color = color, updated_at = nowMillis(), id = nodeId)
        }
    }

    /** Couleur de la carte. */
    suspend fun setColor(mapId: String, color: String?) {
        withContext(Dispatchers.Default) {
            db.mindMapQueries.setColor(color = color, updated_at = nowMillis(), id = mapId)
        }
    }

    /** Rattache la carte à une compétence et/ou un objectif. */
    suspend fun setAttachments(mapId: String, skillId: String?, objectiveId: String?) {
        withContext(Dispatchers.Default) {
            db.mindMapQueries.setAttachments(
                skill_id = skillId, objective_id = objectiveId, updated_at = nowMillis(), id = mapId,
            )
        }
    }

    /**
     * Remonte (-1) ou descend (+1) un nœud parmi ses frères. Renvoie `false` si rien ne bouge.
     * Réécrit les indices de la fratrie entière, espacés de `GAP`.
     */
    suspend fun moveAmongSiblings(nodeId: String, delta: Int): Boolean =
        withContext(Dispatchers.Default) {
            val node = db.mindMapNodeQueries.selectById(nodeId).executeAsOneOrNull()
                ?: return@withContext false
            val parentId = node.parent_id ?: return@withContext false
            val siblings = db.mindMapNodeQueries.selectChildren(parentId).executeAsList()
            val index = siblings.indexOfFirst { it.id == nodeId }
            val target = index + delta
            // delta is not limited to ±1. Any step that stays within the siblings is accepted, and
            // 0 or an out-of-range target leaves everything unchanged.
            if (index < 0 || target !in siblings.indices || delta == 0) return@withContext false
            // removeAt runs before add, so target indexes the shortened list. This works in both
            // directions: [A, B, C] with C moved by -1 gives [A, C, B].
            val reordered = siblings.toMutableList().apply { add(target, removeAt(index)) }
            val now = nowMillis()
            db.transaction {
                reordered.forEachIndexed { i, n ->
                    val order = (i + 1) * GAP
                    // Only rows whose index actually changes are written. In [A, C, B], A already
                    // at 1024 is not touched.
                    if (n.order_index != order) {
                        db.mindMapNodeQueries.setOrder(order_index = order, updated_at = now, id = n.id)
                    }
                }
            }
            true
        }

    /** Déplace [nodeId] (et sa descendance) sous un autre parent, en fin de fratrie. Refuse les cycles. */
    suspend fun reparent(nodeId: String, newParentId: String): Boolean =
        withContext(Dispatchers.Default) {
            val node = db.mindMapNodeQueries.selectById(nodeId).executeAsOneOrNull()
                ?: return@withContext false
            // The root cannot move, and moving to the current parent returns false without writing
            // anything.
            if (node.parent_id == null || node.parent_id == newParentId) return@withContext false
            val all = db.mindMapNodeQueries.selectByMap(node.map_id).executeAsList()
            // The new parent must belong to the same map. isDescendant also returns true for the
            // node itself, so a node cannot be moved under itself or its own subtree.
            if (all.none { it.id == newParentId } || isDescendant(all, newParentId, nodeId)) {
                return@withContext false
            }
            val last = db.mindMapNodeQueries.selectChildren(newParentId).executeAsList().lastOrNull()
            // Only this row changes. Descendants keep their parent_id and so move along with it.
            db.mindMapNodeQueries.move(
                parent_id = newParentId, order_index = (last?.order_index ?: 0L) + GAP,
                updated_at = nowMillis(), id = nodeId,
            )
            true
        }

    // endregion
    // region Suppression + annulation

    /**
     * Ce qu'une suppression a emporté, pour qu'un « Annuler » le rétablisse : les nœuds de la
     * branche, leurs liens vers des notes, et les notes posées sur ces nœuds.
     */
    class Deletion(
        val nodeIds: List<String>,
        val linkIds: List<String>,
        val noteIds: List<String>,
    ) {
        /**
         * Whenever anything was deleted, nodeIds holds at least the branch root, so this is enough
         * to test for a no-op.
         */
        val isEmpty: Boolean get() = nodeIds.isEmpty()
    }

    /** Supprime une feuille ou une branche entière. La racine ne se supprime pas (supprimer la carte). */
    suspend fun deleteNode(nodeId: String): Deletion = withContext(Dispatchers.Default) {
        val node = db.mindMapNodeQueries.selectById(nodeId).executeAsOneOrNull()
            ?: return@withContext Deletion(emptyList(), emptyList(), emptyList())
        // The root and missing nodes produce an empty Deletion and no writes.
        if (node.parent_id == null) return@withContext Deletion(emptyList(), emptyList(), emptyList())
        val all = db.mindMapNodeQueries.selectByMap(node.map_id).executeAsList()
        // The list starts with nodeId itself, so it is never empty for a node that exists.
        val ids = subtree(all, nodeId)
        val now = nowMillis()
        val linkIds = mutableListOf<String>()
        val noteIds = mutableListOf<String>()
        db.transaction {
            for (id in ids) {
                // Les liens et les notes du nœud partent avec lui.
                db.mindMapNodeNoteQueries.selectByNode(id).executeAsList().forEach { link ->
                    db.mindMapNodeNoteQueries.softDelete(deleted_at = now, updated_at = now, id = link.id)
                    linkIds += link.id
                }
                for (note in db.noteQueries.selectByParent(ParentKind.MindMapNode.raw, id).executeAsList()) {
                    db.noteQueries.softDelete(deleted_at = now, updated_at = now, id = note.id)
                    noteIds += note.id
                }
                db.mindMapNodeQueries.softDelete(deleted_at = now, updated_at = now, id = id)
            }
        }
        // Only rows soft-deleted by this call are recorded. A restore therefore never revives
        // anything removed earlier.
        Deletion(ids, linkIds, noteIds)
    }

    /** Annule une suppression. */
    suspend fun restore(deletion: Deletion) {
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            db.transaction {
                for (id in deletion.nodeIds) db.mindMapNodeQueries.restore(updated_at = now, id = id)
                for (id in deletion.linkIds) db.mindMapNodeNoteQueries.restore(updated_at = now, id = id)
                for (id in deletion.noteIds) db.noteQueries.restore(updated_at = now, id = id)
            }
        }
    }

    /** Supprime une carte entière (nœuds, liens et notes posées sur ses nœuds). */
    suspend fun deleteMap(mapId: String) {
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            db.transaction {
                db.mindMapNodeQueries.selectByMap(mapId).executeAsList().forEach { node ->
                    db.mindMapNodeNoteQueries.selectByNode(node.id).executeAsList().forEach { link ->
                        db.mindMapNodeNoteQueries.softDelete(deleted_at = now, updated_at = now, id = link.id)
                    }
                    db.noteQueries.selectByParent(ParentKind.MindMapNode.raw, node.id).executeAsList().forEach { note ->
                        db.noteQueries.softDelete(deleted_at = now, updated_at = now, id = note.id)
                    }
                    db.mindMapNodeQueries.softDelete(deleted_at = now, updated_at = now, id = node.id)
                }
                // The map row is deleted last, inside the same transaction as its nodes. No
                // Deletion is returned, so this cannot be undone through restore.
                db.mindMapQueries.softDelete(deleted_at = now, updated_at = now, id = mapId)
            }
        }
    }

    // endregion
    // region Notes d'un nœud

    /**
     * Attache une note à un nœud. Renvoie l'id du **lien** — qui n'est pas l'id de la note.
     *
     * Ré-attacher une note **déjà liée** à ce nœud renvoie le lien existant, sans en créer
     * un second.
     */
    suspend fun attachNote(nodeId: String, noteId: String): String =
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            val known = db.mindMapNodeNoteQueries.selectByNodeAnyState(nodeId).executeAsList()
                .filter { it.note_id == noteId }
            // A live link is reused first. Only after that is a deleted, never-synced link
            // considered for restoring.
            known.firstOrNull { it.is_deleted == 0L }?.let { return@withContext it.id }
            // Un lien supprimé mais jamais synchronisé (`synced_at` nul) est rétabli plutôt que
            // doublé ; un lien déjà synchronisé reste supprimé.
            known.firstOrNull { it.synced_at == null }?.let {
                db.mindMapNodeNoteQueries.restore(updated_at = now, id = it.id)
                return@withContext it.id
            }
            // A new link goes after the last live link of the node; with none it gets GAP.
            val last = db.mindMapNodeNoteQueries.selectByNode(nodeId).executeAsList().lastOrNull()
            val id = newId("mml")
            db.mindMapNodeNoteQueries.insert(
                id = id, node_id = nodeId, note_id = noteId,
                order_index = (last?.order_index ?: 0L) + GAP,
                updated_at = now, created_at = now,
            )
            id
        }

    /** Retire une note d'un nœud (le lien, pas le corps). */
    suspend fun detachNote(nodeId: String, noteId: String) {
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            // Every live link from this node to the note is removed, duplicates included. The note
            // itself stays.
            db.mindMapNodeNoteQueries.selectByNode(nodeId).executeAsList()
                .filter { it.note_id == noteId }
                .forEach { db.mindMapNodeNoteQueries.softDelete(deleted_at = now, updated_at = now, id = it.id) }
        }
    }

    // endregion
    // region Matérialisation (l'extraction)

    /**
     * L'aperçu d'une extraction : le nombre de nœuds qu'elle produirait, par espèce (hors
     * racine et groupes). Vide si la compétence n'existe pas.
     */
    suspend fun previewFromSkill(skillId: String): Map<String, Int> =
        withContext(Dispatchers.Default) {
            // The first spec is always the skill root, which drop(1) removes; group nodes are
            // filtered out. The result counts by kind, e.g. {"objective"=3, "task"=5}.
            skillSpecs(skillId).drop(1).filter { it.kind != GROUP }.groupingBy { it.kind }.eachCount()
        }

    /**
     * Crée une carte à partir d'une compétence : sa forme, rangée en branches, chaque nœud
     * pointant vers son entité (`source_kind`, `source_id`). `null` si la compétence n'existe pas.
     */
    suspend fun fromSkill(skillId: String): String? = withContext(Dispatchers.Default) {
        // The skill row supplies the map's title and color; skillSpecs reads it again to build the
        // tree.
        val skill = db.skillQueries.selectById(skillId).executeAsOneOrNull() ?: return@withContext null
        val specs = skillSpecs(skillId)
        val now = nowMillis()
        val mapId = newId("mm")
        db.transaction {
            db.mindMapQueries.insert(
                id = mapId, title = skill.name, color = skill.color,
                skill_id = skillId, objective_id = null,
                order_index = 0L, updated_at = now, created_at = now,
            )
            // With nothing existing or known, every spec is created, including the skill root and
            // the group nodes.
            materialize(mapId, specs, emptyMap(), emptySet(), now)
        }
        mapId
    }

    /**
     * Réconcilie une carte avec sa compétence : **ajoute** ce qui y est né, sans toucher à
     * l'existant — rien n'est déplacé, renommé ni supprimé.
     *
     * Idempotent : une deuxième traversée ne trouve rien de neuf. Rend le nombre d'ajouts.
     */
    suspend fun refreshFromSkill(mapId: String): Int = withContext(Dispatchers.Default) {
        val map = db.mindMapQueries.selectById(mapId).executeAsOneOrNull() ?: return@withContext 0
        val skillId = map.skill_id ?: return@withContext 0
        val specs = skillSpecs(skillId)
        val nodes = db.mindMapNodeQueries.selectByMapAnyState(mapId).executeAsList()
            .filter { it.source_kind != null && it.source_id != null }
        // Le vivant sert d'ancre ; *tout* ce qui a jamais été matérialisé sert de mémoire :
        // un nœud supprimé ne revient pas.
        val live = nodes.filter { it.is_deleted == 0L }
            .associate { it.source_kind!! to it.source_id!! to it.id }.toMutableMap()
        // La racine de la carte tient lieu de nœud de la compétence : la forme s'y rattache.
        if (("skill" to skillId) !in live) {
            db.mindMapNodeQueries.selectByMap(mapId).executeAsList()
                .firstOrNull { it.parent_id == null }?.let { live["skill" to skillId] = it.id }
        }
        // This also holds deleted rows. It is the memory that keeps removed nodes from coming
        // back.
        val known = nodes.map { it.source_kind!! to it.source_id!! }.toSet()
        val now = nowMillis()
        var added = 0
        // The count is written inside the transaction lambda and read after it.
        db.transaction { added = materialize(mapId, specs, live, known, now) }
        added
    }

    /**
     * Crée les nœuds absents, avec la note de chacun.
     *
     * [existing] donne les nœuds vivants auxquels on rattache les nouveaux, [known] tout ce qui
     * a été matérialisé un jour : rien de ce qu'il contient n'est recréé. Un nœud dont le parent
     * n'existe pas est sauté. Rend le nombre de nœuds créés.
     */
    private fun materialize(
        mapId: String,
        specs: List<Spec>,
        existing: Map<Pair<String, String>, String>,
        known: Set<Pair<String, String>> = existing.keys,
        now: Long,
    ): Int {
        // This is seeded with the live nodes so that new specs can hang under nodes created by an
        // earlier run. Each node created here is added, so later specs can attach to it.
        val ids = existing.toMutableMap()
        val nextOrder = mutableMapOf<String?, Long>()
        var added = 0
        for (spec in specs) {
            // Keys in known include deleted nodes, so a deleted node is never recreated. Its
            // children are skipped too, because their parent key is absent from ids.
            if (spec.key in ids || spec.key in known) continue
            val parent = spec.parent
            // A child whose parent key has no node yet is skipped. Specs must therefore list every
            // parent before its children, and skillSpecs always appends a parent before descending
            // into it.
            val parentId = if (parent != null) ids[parent] ?: continue else null
            val id = newId("mmn")
            db.mindMapNodeQueries.insert(
                id = id, map_id = mapId, parent_id = parentId, text = spec.text, color = null,
                source_kind = spec.kind, source_id = spec.id,
                order_index = orderUnder(nextOrder, parentId), updated_at = now, created_at = now,
            )
            spec.note?.takeIf { it.isNotBlank() }?.let { body ->
                db.noteQueries.insert(
                    newId("n"), ParentKind.MindMapNode.raw, id, null, body, null,
                    0L, 0L, null, null, 0L, now, now,
                )
            }
            ids[spec.key] = id
            added++
        }
        return added
    }

    private fun orderUnder(nextOrder: MutableMap<String?, Long>, parentId: String?): Long {
        // The table is read only for the first node placed under a parent; later ones increment
        // the cached value. Parentless nodes start from 0, so a root created here gets order 1024.
        val current = nextOrder[parentId]
            ?: if (parentId == null) 0L
               else db.mindMapNodeQueries.selectChildren(parentId).executeAsList().lastOrNull()?.order_index ?: 0L
        val next = current + GAP
        nextOrder[parentId] = next
        return next
    }

    // endregion
    // region Interne — forme d'une compétence

    private fun skillSpecs(skillId: String): List<Spec> {
        val skill = db.skillQueries.selectById(skillId).executeAsOneOrNull() ?: return emptyList()
        val root = Spec("skill", skillId, null, skill.name, skill.intention)
        val out = mutableListOf(root)
        val steps = db.parcoursStepQueries.selectBySkill(skillId).executeAsList()
        // Les projets portés par une étape y figurent déjà : les reposer ici les dédoublerait.
        val stepProjects = steps.mapNotNull { it.project_id }.toSet()
        if (steps.isNotEmpty()) {
            val parcours = groupSpec(out, skillId, root, "parcours", "Parcours")
            for (step in steps) {
                val stepKey = "parcours_step" to step.id
                // Code et titre, séparés par un point médian.
                val label = listOf(step.code, step.title).filter(String::isNotBlank).joinToString(" · ")
                out += Spec("parcours_step", step.id, parcours, label, step.summary)
                // Le palier d'une étape de type projet, s'il est renseigné.
                if (step.kind == "projet" && !step.level_name.isNullOrBlank()) {
                    // This spec shares the step's id but has a different kind, so its key (kind,
                    // id) stays distinct from the step's.
                    out += Spec(
                        "parcours_level", step.id, stepKey,
                        "Palier : ${step.level_name}", step.level_desc,
                    )
                }
                for (o in db.objectiveQueries.selectByStep(step.id).executeAsList()) {
                    objectiveWithMilestones(out, o.id, o.title, stepKey, o.description)
                }
            }
        }
        // Les objectifs qui n'appartiennent à aucune étape de ce parcours : sans étape, ou dont
        // l'étape n'en fait pas partie.
        val stepIds = steps.map { it.id }.toSet()
        // An objective is free when it belongs to this skill but has no step, or its step is not
        // one of this skill's steps.
        val freeObjectives = db.objectiveQueries.selectAll().executeAsList()
            .filter { it.skill_id == skillId && (it.step_id == null || it.step_id !in stepIds) }
        if (freeObjectives.isNotEmpty()) {
            val objectives = groupSpec(out, skillId, root, "objectifs", "Objectifs")
            for (o in freeObjectives) {
                objectiveWithMilestones(out, o.id, o.title, objectives, o.description)
            }
        }
        val projects = db.projectQueries.selectAll().executeAsList()
            .filter { it.skill_id == skillId && it.id !in stepProjects }
        if (projects.isNotEmpty()) {
            val group = groupSpec(out, skillId, root, "projets", "Projets")
            for (p in projects) {
                out += Spec("project", p.id, group, p.name, p.description)
                tasksUnder(out, "project", p.id, "project" to p.id)
            }
        }
        // Le recueil : chaque compétence et ses critères.
        val competences = db.competenceQueries.selectBySkill(skillId).executeAsList()
        if (competences.isNotEmpty()) {
            val recueil = groupSpec(out, skillId, root, "recueil", "Recueil")
            for (c in competences) {
                val compKey = "competence" to c.id
                out += Spec("competence", c.id, recueil, c.name, c.description)
                for (cr in db.competenceCriterionQueries.selectByCompetence(c.id).executeAsList()) {
                    val level = if (cr.level > 0) " · niveau ${cr.level}" else ""
                    out += Spec("competence_criterion", cr.id, compKey,
                        cr.label + level, cr.description)
                }
            }
        }
        // Au-delà de MAX_FLAT_CARDS, les cartes mémoire se rangent par boîte ; en dessous, à plat.
        val cards = db.flashcardQueries.selectAll().executeAsList()
            .filter { it.skill_id == skillId }
        if (cards.isNotEmpty()) {
            val memo = groupSpec(out, skillId, root, "cartes", "Cartes mémoire")
            // Exactly 60 cards stay flat; 61 or more are grouped by box.
            val byBox = cards.size > MAX_FLAT_CARDS
            for (card in cards) {
                val parent = if (byBox) {
                    // A box group is added once, on the first card of that box, with an id such as
                    // "<skillId>/boite-3".
                    val boxKey = GROUP to "$skillId/boite-${card.box}"
                    if (out.none { it.key == boxKey }) {
                        out += Spec(GROUP, "$skillId/boite-${card.box}", memo, "Boîte ${card.box}")
                    }
                    boxKey
                } else memo
                // The back and the note are joined by a blank line. When both are blank the note
                // is an empty string, and materialize skips blank notes.
                out += Spec("flashcard", card.id, parent, card.front,
                    listOfNotNull(card.back.takeIf(String::isNotBlank), card.note?.takeIf(String::isNotBlank))
                        .joinToString("\n\n"))
            }
        }
        return out
    }

    private fun objectiveWithMilestones(
        out: MutableList<Spec>, objectiveId: String, title: String,
        parent: Pair<String, String>?, note: String?,
    ) {
        val key = "objective" to objectiveId
        out += Spec("objective", objectiveId, parent, title, note)
        for (m in db.milestoneQueries.selectByObjective(objectiveId).executeAsList()) {
            val mKey = "milestone" to m.id
            out += Spec("milestone", m.id, key, m.title, m.description)
            tasksUnder(out, "milestone", m.id, mKey)
        }
        // An objective's own tasks come after its milestones and their tasks.
        tasksUnder(out, "objective", objectiveId, key)
    }

    private fun groupSpec(out: MutableList<Spec>, skillId: String, root: Spec, id: String, text: String): Pair<String, String> {
        // Group ids are prefixed with the skill id, so the same group name under another skill
        // gets a different key.
        out += Spec(GROUP, "$skillId/$id", root.key, text, null)
        return GROUP to "$skillId/$id"
    }

    private fun tasksUnder(out: MutableList<Spec>, parentKind: String, parentId: String, parent: Pair<String, String>) {
        for (t in db.taskQueries.selectByParent(parentKind, parentId).executeAsList()) {
            // Une tâche faite se signale par une coche.
            val text = (if (t.status == "done") "✓ " else "") + t.title
            // La note réunit description, livrable et critère ; vide, elle est omise.
            val note = listOfNotNull(
                t.description?.takeIf(String::isNotBlank),
                t.deliverable?.takeIf(String::isNotBlank)?.let { "Livrable : $it" },
                t.acceptance?.takeIf(String::isNotBlank)?.let { "Critère : $it" },
            ).joinToString("\n\n").takeIf(String::isNotBlank)
            out += Spec("task", t.id, parent, text, note)
        }
    }

    /** Un point prévu : une entité à matérialiser en nœud, sous son parent. */
    internal class Spec(
        val kind: String,
        val id: String,
        val parent: Pair<String, String>?,
        val text: String,
        val note: String? = null,
    ) {
        /**
         * This (kind, id) pair is the identity used to avoid duplicates in materialize and
         * refreshFromSkill.
         */
        val key get() = kind to id
    }

    // endregion
    // region Interne — arbre

    private fun orderAfter(parentId: String, afterId: String, now: Long): Long {
        val siblings = db.mindMapNodeQueries.selectChildren(parentId).executeAsList()
        val index = siblings.indexOfFirst { it.id == afterId }
        // Precondition: afterId is a child of parentId. addSibling guarantees this by passing the
        // node's own parent_id.
        val after = siblings[index].order_index
        val next = siblings.getOrNull(index + 1)
        if (next != null) {
            val before = next.order_index
            // A strict midpoint needs a gap of at least 2. For example, after=1024 and before=2048
            // gives 1536; after=1024 and before=1025 has no integer between them.
            if (before - after >= 2) return after + (before - after) / 2
            // Trop serrés : on réécarte la fratrie, puis on renvoie le trou rouvert.
            siblings.forEachIndexed { i, n -> db.mindMapNodeQueries.setOrder((i + 1) * GAP, now, n.id) }
            // Siblings were just respaced to (i + 1) * GAP, so the slot after index 2 lies between
            // 3072 and 4096, and this returns 3072 + 512 = 3584.
            return (index + 1) * GAP + GAP / 2
        }
        return after + GAP
    }

    /** Les ids d'un sous-arbre, racine comprise. */
    private fun subtree(all: List<Mind_map_node>, rootId: String): List<String> {
        // The walk uses a stack, so ids come out depth-first and not in order_index order; the
        // first id is always rootId.
        val childrenOf = all.groupBy { it.parent_id }
        val out = mutableListOf<String>()
        val stack = ArrayDeque<String>().apply { addLast(rootId) }
        while (stack.isNotEmpty()) {
            val id = stack.removeLast()
            out += id
            childrenOf[id]?.forEach { stack.addLast(it.id) }
        }
        return out
    }

    /** `true` si [candidate] est [ancestor] ou un de ses descendants. */
    internal fun isDescendant(all: List<Mind_map_node>, candidate: String, ancestor: String): Boolean =
        candidate in subtree(all, ancestor)

    // endregion
    companion object {
        /** L'écart entre deux indices de fratrie — de quoi insérer sans toucher aux voisins. */
        const val GAP = 1024L
        const val GROUP = "group"
        /** Au-delà, un jeu de cartes se range par boîte : en dessous, la liste suffit. */
        private const val MAX_FLAT_CARDS = 60
    }
}
