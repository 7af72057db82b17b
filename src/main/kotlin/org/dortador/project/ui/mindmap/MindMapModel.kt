package org.dortador.project.ui.mindmap

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valriza.db.Mind_map
import com.valriza.db.Mind_map_node
import com.valriza.db.Mind_map_node_note
import com.valriza.db.Note
import com.valriza.db.Notebook
import com.valriza.db.Objective
import com.valriza.db.Skill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.dortador.project.db.ParentKind
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.repo.MindMapRepository
import org.dortador.project.ui.nav.NavIntent

/**
 * État et opérations de l'éditeur de cartes mentales.
 */
class MindMapModel(
    internal val repos: TeddRepositories,
    private val scope: CoroutineScope,
) {
    internal val repo get() = repos.mindMaps

    // — La bibliothèque —
    var maps by mutableStateOf<List<Mind_map>>(emptyList()); internal set
    /** Feuille de création ouverte. */
    var creating by mutableStateOf(false)

    // — La carte ouverte —
    var openMapId by mutableStateOf<String?>(null); internal set
    var map by mutableStateOf<Mind_map?>(null); internal set
    var nodes by mutableStateOf<List<Mind_map_node>>(emptyList()); internal set
    var linksByNode by mutableStateOf<Map<String, List<Mind_map_node_note>>>(emptyMap())
        internal set
    /** Nombre de notes par nœud (rangées + liées). */
    var noteCounts by mutableStateOf<Map<String, Int>>(emptyMap()); internal set
    var allNotes by mutableStateOf<List<Note>>(emptyList()); internal set
    /** Carnets — l'inspecteur en affiche le nom. */
    var notebooks by mutableStateOf<List<Notebook>>(emptyList()); internal set
    var skills by mutableStateOf<List<Skill>>(emptyList()); internal set
    var objectives by mutableStateOf<List<Objective>>(emptyList()); internal set

    // — Le repli : l'ensemble des ids COLLAPSÉS. —
    // On stocke le REPLIÉ, jamais le déplié : l'ajout d'un nœud doit
    // l'afficher d'emblée (stocker « ouverts » le cacherait).
    var collapsed by mutableStateOf<Set<String>>(emptySet()); internal set

    // — L'éditeur en cours —
    var selectedId by mutableStateOf<String?>(null)
    var editingId by mutableStateOf<String?>(null)
    var notesOpen by mutableStateOf(false)

    /** La recherche dans les nœuds. */
    var search by mutableStateOf("")
    var searchOpen by mutableStateOf(false)
    var revision by mutableStateOf(false)
    /** Ids des nœuds qu'un rafraîchissement vient d'ajouter. */
    var freshIds by mutableStateOf<Set<String>>(emptySet())

    /** La dernière suppression, qu'on peut encore annuler. */
    var lastDeletion by mutableStateOf<MindMapRepository.Deletion?>(null)

    /** Le dernier placement calculé. */
    var layout by mutableStateOf(MindMapLayoutResult.Empty)

    /** Nœud à recentrer. */
    var centerRequest by mutableStateOf<String?>(null)
    /** Incrémenté pour demander le cadrage de toute la carte. */
    var fitRequest by mutableStateOf(0)

    /** Clé de préférence du repli d'une carte. */
    internal fun collapsedKey(mapId: String) = "mindmap.collapsed.$mapId"

    private var mapJob: Job? = null

    init {
        scope.launch { repo.observeAll().collect { maps = it } }
        scope.launch { repos.notes.observeAll().collect { allNotes = it; recount() } }
        scope.launch { repos.notebooks.observeAll().collect { notebooks = it } }
        scope.launch { repos.skills.observeAll().collect { skills = it } }
        scope.launch { repos.objectives.observeAll().collect { objectives = it } }
        // A pending navigation intent is taken once, at construction.
        NavIntent.consumeMindMap()?.let(::open)
        if (NavIntent.consumeCreateMindMap()) creating = true
    }

    /** La racine : le seul nœud sans parent. */
    val root: Mind_map_node? get() = nodes.firstOrNull { it.parent_id == null }

    val selected: Mind_map_node? get() = selectedId?.let { id -> nodes.firstOrNull { it.id == id } }

    /** Les nœuds sous la forme attendue par le placement. */
    fun layoutNodes(): List<LayoutNode> = nodes.map {
        LayoutNode(it.id, it.parent_id, it.order_index, it.text, it.created_at)
    }

    fun open(mapId: String) {
        // Reopening the same map is a no-op, which keeps its selection and folds.
        if (openMapId == mapId) return
        // Cancels the previous map's collectors before starting new ones, so they cannot overwrite
        // this map's state.
        close()
        openMapId = mapId
        mapJob = scope.launch {
            // Nodes and their linked notes together; see observeGraph.
            launch { observeGraph(mapId) }
            launch {
                // Le repli mémorisé de cette carte, relu à l'ouverture.
                loadOpenState(mapId)
                observeMap(mapId)
            }
        }
        // Incremented at once, before the nodes have loaded.
        fitRequest++
    }

    fun close() {
        // Cancelling this job stops all three collectors started in open().
        mapJob?.cancel(); mapJob = null
        openMapId = null; map = null; nodes = emptyList(); linksByNode = emptyMap()
        collapsed = emptySet(); selectedId = null; editingId = null; notesOpen = false
        search = ""; searchOpen = false; revision = false
        layout = MindMapLayoutResult.Empty
    }

    /**
     * Runs whenever notes, nodes or links change, so the counts follow whichever arrives last.
     */
    internal fun recount() {
        // Source unique du compte par nœud : les notes RANGÉES
        // + les notes LIÉES (leur jointure).
        val rangees = allNotes
            .filter { it.parent_kind == ParentKind.MindMapNode.raw && it.parent_id != null }
            .groupingBy { it.parent_id!! }.eachCount()
        val liées = linksByNode.mapValues { it.value.size }
        // A node's count is its filed notes plus its link rows. Example: 2 filed notes and 1 link
        // give 3. Links are counted per row, while attachedNotes removes duplicates.
        noteCounts = (rangees.toMutableMap()).apply {
            liées.forEach { (id, n) -> this[id] = (this[id] ?: 0) + n }
        }
    }

    // — Les cartes —

    fun create(
        title: String,
        skillId: String? = null,
        objectiveId: String? = null,
        onDone: (String) -> Unit = {},
    ) {
        val clean = title.trim().ifEmpty { "Nouvelle carte" }
        scope.launch {
            val id = repo.create(clean, skillId, objectiveId)
            open(id)
            selectedId = repo.nodes(id).firstOrNull { it.parent_id == null }?.id
            onDone(id)
        }
    }

    /** Une carte depuis un patron : la racine reçoit une branche par entrée. */
    fun createFromTemplate(title: String, branches: List<String>) {
        scope.launch {
            val id = repo.create(title)
            // first() throws if the new map has no parentless node.
            val rootId = repo.nodes(id).first { it.parent_id == null }.id
            // The branches are added one after another, in list order.
            branches.forEach { repo.addChild(rootId, it) }
            open(id)
        }
    }

    fun deleteMap(mapId: String) {
        scope.launch {
            // The map is closed before it is deleted.
            if (openMapId == mapId) close()
            repo.deleteMap(mapId)
        }
    }

    /** Attache la carte ouverte à une compétence et à un objectif. */
    fun setAttachments(skillId: String?, objectiveId: String?) {
        val id = openMapId ?: return
        scope.launch { repo.setAttachments(id, skillId, objectiveId) }
    }

    /**
     * Ajoute les nœuds venus de la compétence ; les nouveaux nœuds
     * s'inscrivent dans `freshIds`. `onDone` reçoit le nombre d'ajouts.
     */
    fun refreshFromSkill(onDone: (Int) -> Unit) {
        val id = openMapId ?: return
        scope.launch {
            val before = nodes.map { it.id }.toSet()
            val added = repo.refreshFromSkill(id)
            // When nothing was added, freshIds keeps its previous value.
            if (added <= 0) { onDone(added); return@launch }
            val after = repo.nodes(id)
            // Ids absent before the refresh. Example: before {a, b}, after {a, b, c} gives {c}.
            freshIds = after.map { it.id }.filter { it !in before }.toSet()
            onDone(added)
        }
    }

    // — La sélection et l'édition —

    /** Changer de sélection ferme l'éditeur. */
    fun select(id: String?) {
        // Reselecting the node being edited keeps the editor open.
        if (editingId != null && editingId != id) editingId = null
        selectedId = id
    }

    fun startEdit(id: String) { selectedId = id; editingId = id }

    /** Valide l'édition en cours ; n'écrit que si le texte change. */
    fun commitEdit(id: String, text: String) {
        val node = nodes.firstOrNull { it.id == id } ?: return
        editingId = null
        val clean = text.trim()
        // Compares against the text as it was at the call. An empty trimmed text is still written
        // if it differs.
        scope.launch { if (clean != node.text) repo.rename(id, clean) }
    }

    fun closeNotes() {
        notesOpen = false
        editingId = null
        val id = selectedId ?: return
        val node = nodes.firstOrNull { it.id == id } ?: return

        // Un nœud vide, sans enfant ni note, s'efface quand on le ferme.
        if (
            node.parent_id != null
            && node.text.isBlank()
            && nodes.none { it.parent_id == id }
            && (noteCounts[id] ?: 0) == 0
        ) {
            // The selection moves to the parent only if it is still on the deleted node when the
            // deletion finishes.
            scope.launch { repo.deleteNode(id); if (selectedId == id) selectedId = node.parent_id }
        }
    }

    /** Le TITRE se sauve pendant la saisie — rien à fermer pour le perdre. */
    fun renameLive(id: String, text: String) {
        // Blank text is ignored, so typing never stores an empty title. The text is saved
        // untrimmed, unlike commitEdit.
        if (text.isBlank()) return
        scope.launch { repo.rename(id, text) }
    }

    fun updateNote(note: Note, title: String?, body: String) {
        scope.launch {
            // Every field except the title and body is passed back as it was. A blank title
            // becomes null, and an unknown parent_kind falls back to Standalone.
            repos.notes.update(
                note.id,
                ParentKind.fromRaw(note.parent_kind) ?: ParentKind.Standalone,
                note.parent_id,
                title?.ifBlank { null },
                body,
                note.color,
                note.is_pinned == 1L,
                note.is_favorite == 1L,
                note.tags,
                note.order_index,
                note.attachments,
            )
        }
    }

    fun deleteNote(noteId: String) {
        scope.launch { repos.notes.softDelete(noteId) }
    }

    // — L'inspecteur —

    fun bookName(id: String?): String? = notebooks.firstOrNull { it.id == id }?.name

    /**
     * Ajoute un enfant, ouvert en édition et recentré. Sans paramètre :
     * au nœud sélectionné, sinon à la racine.
     */
    fun addChild(parent: String? = null) {
        val target = parent ?: selectedId ?: root?.id ?: return
        scope.launch {
            // Un parent replié se déplie pour montrer le nouvel enfant.
            if (target in collapsed) applyCollapsed(collapsed - target)
            // A null id from the repository ends the call silently.
            val id = repo.addChild(target, "") ?: return@launch
            selectedId = id
            editingId = id
            centerRequest = id
        }
    }

    /**
     * Ajoute un frère au nœud, ouvert en édition et recentré — comme `addChild`.
     */
    fun addSibling(node: String? = null) {
        val target = node ?: selectedId ?: return
        scope.launch {
            val id = repo.addSibling(target, "") ?: return@launch
            selectedId = id
            editingId = id
            centerRequest = id
        }
    }

    /** Déplace le nœud parmi ses frères de `delta` places. */
    fun moveAmongSiblings(delta: Int, node: String? = null) {
        val target = node ?: selectedId ?: return
        scope.launch { repo.moveAmongSiblings(target, delta) }
    }

    /** Déplace un nœud sous un autre parent ; `onRefused` si le repo refuse. */
    fun reparent(nodeId: String, newParentId: String, onRefused: () -> Unit = {}) {
        scope.launch {
            if (!repo.reparent(nodeId, newParentId)) onRefused()
        }
    }

    /** Nombre de descendants et de notes qu'emporterait la suppression du nœud. */
    fun deletionWeight(nodeId: String): Int {
        // Counts every descendant and the notes of the node and all its descendants, but not the
        // node itself. Example: a node with 3 notes and 2 children, one of which has 1 note, gives
        // 2 + 3 + 1 = 6.
        val childrenOf = nodes.groupBy { it.parent_id }
        var count = 0
        val ids = ArrayDeque(listOf(nodeId))
        while (ids.isNotEmpty()) {
            // ArrayDeque is used as a stack here, so the walk is depth-first.
            val current = ids.removeLast()
            count += noteCounts[current] ?: 0
            childrenOf[current]?.forEach { count++; ids.addLast(it.id) }
        }
        return count
    }

    /**
     * Supprime un nœud et ses descendants (jamais la racine) ; la
     * suppression reste annulable via `lastDeletion`.
     */
    fun deleteNode(node: String? = null, onDone: (MindMapRepository.Deletion) -> Unit = {}) {
        val target = node ?: selectedId ?: return
        val node = nodes.firstOrNull { it.id == target } ?: return
        // The root is never deleted, and an unknown id is ignored.
        if (node.parent_id == null) return // pas d'effacement de racine.
        scope.launch {
            val deletion = repo.deleteNode(target)
            // An empty deletion leaves the previous lastDeletion in place.
            if (deletion.isEmpty) return@launch
            lastDeletion = deletion
            if (selectedId == target) selectedId = node.parent_id
            editingId = null
            onDone(deletion)
        }
    }

    /** Restaure la dernière suppression et sélectionne son premier nœud. */
    fun undoDeletion() {
        val d = lastDeletion
        if (d == null) return
        // Cleared before the launch, so a second undo does nothing.
        lastDeletion = null
        // The selection becomes null if the deletion held no node ids.
        scope.launch { repo.restore(d); selectedId = d.nodeIds.firstOrNull() }
    }

    fun setNodeColor(nodeId: String, color: String?) {
        scope.launch { repo.setNodeColor(nodeId, color) }
    }

    /** Notes *rangées* sous le nœud (`parent_kind` = nœud de carte). */
    fun inlineNotes(nodeId: String): List<Note> =
        allNotes.filter { it.parent_kind == ParentKind.MindMapNode.raw && it.parent_id == nodeId }

    /** Notes **liées** au nœud via la jointure, dans l'ordre des liens, sans doublon. */
    fun attachedNotes(nodeId: String): List<Note> {
        val ids = linksByNode[nodeId].orEmpty().map { it.note_id }
        val byId = allNotes.associateBy { it.id }
        // Linked notes missing from allNotes are dropped.
        return ids.mapNotNull { byId[it] }.distinctBy { it.id }
    }

    /** Crée une note rangée sous le nœud ; `onDone` reçoit son id. */
    fun newInlineNote(nodeId: String, onDone: (String) -> Unit = {}) {
        scope.launch {
            // The new note lives under the node.
            val id = repos.notes.create(
                parentKind = ParentKind.MindMapNode,
                body = "",
                parentId = nodeId,
            )
            onDone(id)
        }
    }

    /** Lie une note existante au nœud. */
    fun attachNote(nodeId: String, noteId: String) {
        scope.launch { repo.attachNote(nodeId, noteId) }
    }

    /** Dé-lie la note du nœud, sans l'effacer. */
    fun detachNote(nodeId: String, noteId: String) {
        scope.launch { repo.detachNote(nodeId, noteId) }
    }

    // — Le pli : chaque carte a le sien, on le RETIENT —

    /** Applique le repli et le mémorise pour la carte ouverte. */
    fun applyCollapsed(value: Set<String>) {
        // The in-memory set changes even with no open map, but it is only stored when a map is
        // open. It is joined with commas to match the reader in open().
        collapsed = value
        val mapId = openMapId ?: return
        scope.launch {
            repos.preferences.set(
                collapsedKey(mapId),
                value.joinToString(","),
            )
        }
    }

    /** Replie ou déplie le nœud (par défaut la sélection). */
    fun toggleCollapse(node: String? = null) {
        val target = node ?: selectedId ?: return
        // Pas de pli sur une feuille.
        if (nodes.none { it.parent_id == target }) return
        applyCollapsed(if (target in collapsed) collapsed - target else collapsed + target)
    }

    /** Tout replier, sauf la racine. */
    fun collapseAll() = applyCollapsed(
        nodes.mapNotNull { it.parent_id }.toSet() - (root?.id ?: "")
    )

    /** Tout déplier. */
    fun expandAll() = applyCollapsed(emptySet())

    /** Ne laisse visibles que la racine et ses enfants directs. */
    fun collapseToLevel1() {
        val rootId = root?.id ?: return
        val withChildren = nodes.mapNotNull { it.parent_id }.toSet()
        val level1WithChildren = nodes
            .filter { it.parent_id == rootId && it.id in withChildren }
            .map { it.id }.toSet()
        val level1 = nodes.filter { it.parent_id == rootId }.map { it.id }.toSet()
        // Collapses each first-level node that has children, plus every deeper parent. Example:
        // root R with children A and B, where A has child A1 and A1 has child A2. withChildren =
        // {R, A, A1}, and the result is {A, A1}. Unfolding A then shows only A1.
        applyCollapsed(level1WithChildren + ((withChildren - rootId) - level1))
    }

    /** Déplie toute la chaîne des aïeux du nœud — pour qu'il soit visible. */
    fun reveal(nodeId: String) {
        val byId = nodes.associateBy { it.id }
        val ancestors = HashSet<String>()
        var current = byId[nodeId]?.parent_id
        // Climbs through parent ids. An unknown node yields no ancestors.
        while (current != null) { ancestors.add(current); current = byId[current]?.parent_id }
        // Rien à faire si aucun aïeul n'est replié.
        if (ancestors.any { it in collapsed }) applyCollapsed(collapsed - ancestors)
    }

    /** Déplie la sélection, sinon son premier enfant replié. */
    fun revealNext() {
        val n = selectedId ?: root?.id ?: return
        // A folded selection is only unfolded. Its children are not examined on this call.
        if (n in collapsed) { applyCollapsed(collapsed - n); return }
        // Takes the first folded child in node-list order, not by order_index.
        val child = nodes
            .filter { it.parent_id == n }
            .firstOrNull { it.id in collapsed }
            ?: return
        applyCollapsed(collapsed - child.id)
    }

    /**
     * Counts only placed nodes, so it is lower than totalCount when branches are folded.
     */
    val revealedCount: Int get() = layout.nodes.size
    val totalCount: Int get() = nodes.size

    // — La recherche —

    /** Ids des nœuds dont le texte contient la recherche (sans casse). */
    val matches: Set<String> get() {
        val q = search.trim()
        // A blank search matches nothing.
        if (q.isEmpty()) return emptySet()
        return nodes.filter { it.text.contains(q, ignoreCase = true) }.map { it.id }.toSet()
    }

    /**
     * Passe au résultat suivant, dans l'ordre du placement : déplie
     * ses aïeux, le sélectionne puis recentre.
     */
    fun nextMatch() {
        val layoutIds = layout.nodes.map { it.id }
        // Follows layout order. If no match is placed, it falls back to node-list order.
        val ordered = layoutIds.filter { it in matches }.ifEmpty { matches.toList() }
        if (ordered.isEmpty()) return
        // If the selection is not a match, indexOf gives -1 and (−1 + 1) % size picks the first
        // match. Example: with 3 matches and the third one selected, (2 + 1) % 3 wraps back to
        // index 0.
        val at = ordered.indexOf(selectedId)
        val next = ordered[(at + 1) % ordered.size]
        // Unfolds the ancestors before selecting, so the match is visible once it is centred.
        reveal(next)
        selectedId = next
        centerRequest = next
    }

    // — Les flèches du clavier —

    /** Vers le parent. */
    fun selectParent() {
        val n = selectedId ?: return
        // The parent comes from the layout, not from the node list.
        val parentId = layout.parentOf[n] ?: return
        selectedId = parentId
        centerRequest = parentId
    }

    fun selectFirstChild() {
        val n = selectedId ?: root?.id ?: return
        // Un nœud replié s'ouvre d'abord.
        if (n in collapsed) applyCollapsed(collapsed - n)
        val child = nodes
            .filter { it.parent_id == n }
            .sortedBy { it.order_index }
            .firstOrNull()
            ?: return
        selectedId = child.id
        centerRequest = child.id
    }

    /** Haut (-1) / bas (+1) parmi les frères du nœud. */
    fun selectSibling(delta: Int) {
        val n = selectedId ?: return
        val node = nodes.firstOrNull { it.id == n } ?: return

        val siblings = nodes
            .filter { it.parent_id == node.parent_id }
            .sortedBy { it.order_index }

        val index = siblings.indexOfFirst { it.id == n }
        // getOrNull returns null past either end of the siblings, which triggers the layout
        // fallback below.
        val isAtRight = siblings.getOrNull(index + delta)

        // Au bout des frères, on suit l'ordre du placement.
        val target = isAtRight
            ?: run {
                val walk = layout.nodes
                // If the node is not in the layout, at is -1: +1 lands on the first placed node
                // and -1 finds nothing.
                val at = walk.indexOfFirst { it.id == n }
                walk
                    .getOrNull(at + delta)?.node
                    ?.let { hit -> nodes.firstOrNull { it.id == hit.id } }
            }
            ?: return

        selectedId = target.id
        centerRequest = target.id
    }

    /**
     * Gauche (`toRight = false`) / droite (`true`) : vers l'extérieur,
     * le premier enfant ; vers le centre, le parent.
     */
    fun selectHorizontal(toRight: Boolean) {
        val n = selectedId ?: root?.id ?: return
        val placed = layout.byId[n]
        // The root and unplaced nodes always go outward. Otherwise the move is outward when the
        // node's side matches the key. Example: a node on the Right with toRight = true selects
        // its first child, and with false it selects its parent.
        val outward = placed == null || placed.depth == 0
            || (placed.side == LayoutSide.Right) == toRight
        if (outward) selectFirstChild() else selectParent()
    }
}
