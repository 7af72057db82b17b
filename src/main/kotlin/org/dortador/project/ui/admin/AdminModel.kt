package org.dortador.project.ui.admin

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.nowMillis
import org.dortador.project.server.AboutExtras
import org.dortador.project.server.ArticleMeta
import org.dortador.project.server.HomeExtras
import org.dortador.project.server.ServerAccount
import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerPublication
import org.dortador.project.server.ServerSession
import org.dortador.project.server.ServerSite
import org.dortador.project.server.ServerSiteFile
import org.dortador.project.server.ServerStats
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.notes.MarkdownEdits
import org.dortador.project.ui.notes.format
import org.dortador.project.ui.settings.serverMessage

/**
 * État et actions de l'espace d'administration du site : comptes, publications, pages, galerie
 * et éditeur. Les écrans ne font qu'afficher cet état et appeler ces actions.
 */
class AdminModel(
    internal val session: ServerSession,
    private val scope: CoroutineScope,
    private val repos: TeddRepositories? = null,
) {
    /** La rubrique affichée ; on en change par [openRubric]. */
    var rubric by mutableStateOf(SiteRubric.Home)
        private set

    var filter by mutableStateOf(RubricFilter.All)
    var search by mutableStateOf("")

    var accounts by mutableStateOf<List<ServerAccount>?>(null)
    var stats by mutableStateOf<ServerStats?>(null)
    var publications by mutableStateOf<List<ServerPublication>?>(null)
    var site by mutableStateOf<ServerSite?>(null)

    /** Les fichiers de la galerie du site. */
    var files by mutableStateOf<List<ServerSiteFile>?>(null)
    var error by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)

    var creating by mutableStateOf(false)
    var formError by mutableStateOf<String?>(null)
    var quotaOf by mutableStateOf<ServerAccount?>(null)
    var confirmDelete by mutableStateOf<ServerAccount?>(null)
    var confirmRevoke by mutableStateOf<ServerAccount?>(null)
    var confirmUnpublish by mutableStateOf<ServerPublication?>(null)
    var confirmRemoveExamples by mutableStateOf(false)
    var preview by mutableStateOf<PreviewDoc?>(null)

    /** Le formulaire ouvert : publier un contenu ou écrire une page. */
    var form by mutableStateOf<PublicationForm?>(null)

    /** Les contenus de l'appareil qu'on peut publier. */
    var sources by mutableStateOf<List<LocalSource>>(emptyList())
    val snackbar = TeddSnackbarState()

    /** Le brouillon ouvert dans l'éditeur (nouveau ou repris du serveur). */
    var editor by mutableStateOf<EditorState?>(null)

    /** Le sélecteur de la galerie ouvert, avec ce qu'on fait de l'image choisie. */
    var galleryPicker by mutableStateOf<((String) -> Unit)?>(null)

    /** L'adresse publique du site : celle du serveur sans le sous-domaine `api.`. */
    val siteUrl: String get() = session.url.trimEnd('/').replace("://api.", "://")

    fun load() = run({ error = it }) {
        error = null
        // The five reads run at the same time. The first ServerException cancels the rest and goes
        // to error. Fields that were already filled keep their new values, and the others keep
        // their old ones.
        coroutineScope {
            launch { accounts = session.authed(AccountsCall()) }
            launch { stats = session.authed(StatsRequest()::invoke) }
            launch { publications = session.authed(PublicationsCall()) }
            launch { site = session.authed(SiteRequest()::invoke) }
            launch { files = session.authed(SiteFilesRequest()::invoke) }
        }
    }

    /** Nombre d'éléments en ligne d'une rubrique, ou null s'il n'y en a aucun. */
    fun countOf(r: SiteRubric): Int? {
        val published = publications.orEmpty().filter { it.online }
        val n = when (r) {
            SiteRubric.Home -> published.count { it.isPage && it.role == "home" }
            SiteRubric.About -> published.count { it.isPage && it.role == "about" }
            SiteRubric.Portfolio -> published.count { it.source_kind == "portfolio_piece" }
            SiteRubric.Blog -> published.count { it.source_kind == "note" }
            SiteRubric.Other -> published.count { isOther(it) }
            // Media counts the gallery files plus the site photos.
            SiteRubric.Media -> files.orEmpty().size + (site?.photos?.size ?: 0)
            SiteRubric.Accounts -> accounts?.size ?: 0
            SiteRubric.Settings -> 0
        }
        // Zero is returned as null, so Settings always gives null.
        return n.takeIf { it > 0 }
    }

    fun create(email: String, password: String) =
        act("Compte créé", { formError = it }, CreateAccountCall(email, password, this))

    fun revoke(a: ServerAccount) = act("${a.email} est déconnecté de partout", block = revokeAction(a, this))

    fun setQuota(a: ServerAccount, megabytes: Long) =
        act("Quota mis à jour", { formError = it }) { api, access -> setQuotaAction(api, access, a, megabytes, this) }

    fun delete(a: ServerAccount) = act("Compte supprimé", block = DeleteAccountCall(a, this))

    fun unpublish(p: ServerPublication) = act("Retirée du site") { api, access -> unpublishAction(api, access, p, this) }

    /** Vrai si [p] répond au filtre et à la recherche de la rubrique. */
    fun shows(p: ServerPublication): Boolean {
        val state = when (filter) {
            RubricFilter.All -> true
            RubricFilter.Drafts -> !p.online
            RubricFilter.Online -> p.online
        }
        val q = search.trim()
        return state && (q.isEmpty() || p.title.contains(q, ignoreCase = true) || p.slug.contains(q, ignoreCase = true))
    }

    /** Changer de rubrique ferme le formulaire et remet filtre et recherche à zéro. */
    fun openRubric(r: SiteRubric) {
        // Filter and search are reset only when the rubric actually changes. Reopening the current
        // rubric keeps the open form.
        if (r != rubric) {
            form = null
            filter = RubricFilter.All; search = ""
        }
        rubric = r
    }

    /** Ouvre le formulaire de publication et charge les contenus de l'appareil. */
    fun openPublish(preset: PublicationForm.Content = PublicationForm.Content()) {
        formError = null
        form = preset
        // The local sources load outside run, so busy does not block them.
        scope.launch { sources = repos.loadLocalSources() }
    }

    /** Ouvre le formulaire d'une nouvelle page du site. */
    fun openNewPage(preset: PublicationForm.Page = PublicationForm.Page(null)) {
        formError = null
        form = preset
    }

    /** Aperçu d'une publication ; son contenu est chargé du serveur s'il manque. */
    fun openPreview(p: ServerPublication) {
        if (p.content != null) { preview = previewOf(p); return }
        scope.launch {
            try {
                preview = previewOf(session.authed { api, access -> api.previewFull(access, p) })
            } catch (e: ServerException) {
                snackbar.show(serverMessage(e))
            }
        }
    }

    /** Aperçu d'un contenu de l'appareil, préparé hors du fil principal. */
    fun previewSource(source: LocalSource, doc: PreviewDoc) {
        val database = this.repos?.db
        // When repos is null, the database handed on is null too.
        scope.launch { preview = withContext(Dispatchers.Default) { previewSourceDoc(source, database, doc) } }
    }

    /** Ouvre une page du site dans son formulaire, avec son contenu complet. */
    fun openPage(p: ServerPublication) = run({ snackbar.show(it) }) {
        formError = null
        form = PublicationForm.Page(session.authed { api, access -> api.pageFull(access, p) })
    }

    fun publish(
        source: LocalSource,
        slug: String,
        lang: String,
        translationOf: String?,
        article: ArticleMeta? = null,
    ) = act("Publié sur le site", { formError = publishError(it) }) {
    api, access ->
        publishSource(api, access, source, slug, lang, translationOf, article)
    }

    /** Ouvre un article du serveur dans le formulaire de publication, avec son contenu complet. */
    fun openArticle(p: ServerPublication) = run({ snackbar.show(it) }) {
        formError = null
        form = PublicationForm.Content(
            kind = p.source_kind, lang = p.lang,
            onServer = true, online = true,
            article = session.authed { api, access -> api.articleFull(access, p) },
        )
    }

    /** Remet en ligne une publication retirée. */
    fun republish(p: ServerPublication) =
        act("Remis en ligne", { snackbar.show(publishError(it)) }) {
            api, access -> republishAction(p)(api, access)
        }

    /** Ouvre dans l'éditeur une traduction de [from] dans la langue [lang]. */
    fun translate(from: ServerPublication, lang: String) = run({ snackbar.show(it) }) {
        form = null
        // Le contenu complet n'est demandé au serveur que s'il manque.
        val base = if (from.content != null) from else session.authed { api, access -> translateFullAction(api, access, from) }
        editor = EditorState.of(base, known()).copyForLang(lang, from.id)
    }

    fun savePage(
        id: String?,
        slug: String,
        lang: String,
        title: String,
        body: String,
        role: String?,
        translationOf: String?,
        published: Boolean,
        stats: List<Pair<String, String>> = emptyList(),
        home: HomeExtras? = null,
        about: AboutExtras? = null,
    ) = act(
        if (published) "Page en ligne" else "Brouillon enregistré",
        { formError = it },
    ) {
    api, access ->
        savePageAction(api, access, id, slug, lang, title, body, role, translationOf, published, stats, home, about, this)
    }

    fun fillExamples() = run({ snackbar.show(it) }) {
        val created = session.authed(FillExamples())
        publications = session.authed(ExamplesPublications())
        val s = when {
            created.count == 0 -> "Les exemples sont déjà là"
            created.skipped > 0 -> "${created.count} exemples en ligne ; tes pages déjà écrites gardent leur place"
            else -> "${created.count} exemples en ligne"
        }
        snackbar.show(s)
    }

    fun removeExamples() = run({ snackbar.show(it) }) {
        // This flag is cleared inside run, so a call dropped while busy leaves the confirmation
        // open.
        confirmRemoveExamples = false
        val removed = session.authed(::clearExamples)
        publications = session.authed(ReloadPublicationsCall())
        snackbar.show(if ((removed?.count ?: 0) == 0) "Plus aucun exemple" else "${removed?.count} exemples retirés")
    }

    fun saveDownloads(downloads: Map<String, String>) = run({ formError = it }) {
        formError = null
        site = session.authed(saveDownloadsAction(downloads))
        snackbar.show("Adresses enregistrées")
    }

    /** Choisit une photo pour l'emplacement [slot] ; une image de plus de 6 Mo est refusée avant l'envoi. */
    fun choosePhoto(slot: Int) {
        // With no picker on the device this returns silently, unlike uploadPicked, which shows a
        // message.
        val pick = TeddImagePicker.pick ?: return
        scope.launch {
            val image = runCatching { pick() }.getOrNull() ?: return@launch
            if (image.bytes.size > 6 * 1024 * 1024) {
                snackbar.show("Cette photo est trop lourde (6 Mo au plus)"); return@launch
            }
            // The upload goes through run, so it is dropped if another task became busy while the
            // image was being picked.
            run({ snackbar.show(it) }, PhotoSaveCall(this@AdminModel, slot, image))
        }
    }

    fun removePhoto(slot: Int) = run({ snackbar.show(it) }) {
        session.authed { api, access -> removeSitePhoto(api, access, slot) }
        site = session.authed(removePhotoSite)
        snackbar.show("Photo retirée")
    }

    private fun known(): List<KnownSeries> = publications.orEmpty().knownSeries()

    /** Ouvre un brouillon neuf dans l'éditeur. */
    fun newDraft(kind: String, lang: String, role: String? = null, translationOf: String? = null) {
        form = null
        editor = EditorState(null, kind, lang, role, translationOf, known()).apply {
            // Une page du site a un slug fixé par son rôle et sa langue.
            if (role != null) { slug = if (role == "home") (if (lang == "en") "home" else "accueil")
                else if (lang == "en") "about" else "a-propos"
                slugEdited = true }
        }
    }

    /** Ouvre une publication du serveur dans l'éditeur. */
    fun openEditor(p: ServerPublication) = run({ snackbar.show(it) }) {
        form = null
        editor = EditorState.of(if (p.content != null) p else session.authed { api, access -> api.editorFull(access, p) }, known())
    }

    /** Ferme l'éditeur puis rafraîchit les publications ; un échec de ce rafraîchissement est ignoré. */
    fun closeEditor() {
        editor = null
        scope.launch {
            runCatching { publications = session.authed(ReloadPublicationsCall()) }
        }
    }

    /** La version dans l'autre langue du brouillon [state], si elle existe sur le serveur. */
    fun otherVersion(state: EditorState): ServerPublication? {
        val all = publications.orEmpty()
        // An explicit translationOf link is tried first and is returned even if its language
        // matches.
        state.translationOf?.let { id -> all.firstOrNull { it.id == id }?.let { return it } }
        val p = state.id?.let { id -> all.firstOrNull { it.id == id } } ?: return null
        val key = p.translation_key ?: return null
        // Une clé de traduction vide vaut l'id de la publication.
        val wanted = key.ifEmpty { p.id }
        return all.firstOrNull { it.id != p.id && it.lang != state.lang &&
            (it.translation_key.orEmpty().ifEmpty { it.id }) == wanted }
    }

    /** Passe à l'autre langue : ouvre la traduction existante, sinon une copie du brouillon dans l'autre langue. */
    fun switchLang(state: EditorState) {
        otherVersion(state)?.let { t -> openEditor(t); return }
        // Only "en" and "fr" are alternated, so every language other than "en" goes to "en". A
        // draft with no id and no existing version stays as it is.
        state.id?.let { editor = state.copyForLang(if (state.lang == "en") "fr" else "en", it) }
    }

    /**
     * Enregistre le brouillon sur le serveur ; [publish] à true le met en ligne, à false le retire,
     * à null garde son état en ligne.
     */
    fun saveEditor(publish: Boolean? = null) {
        val st = editor ?: return
        // The saving flag guards against a double save here instead of busy. An editor save
        // therefore runs even while another server task holds busy.
        if (st.saving || !st.ready) return
        val published = publish ?: st.online
        st.saving = true; st.error = null
        // Prise avant l'envoi : ce qui est tapé pendant l'attente reste marqué non enregistré.
        val base = st.fingerprint()
        scope.launch {
            try {
                val saved = session.authed(saveEditorResult(st, published))
                // The first save of a new draft gets its id from the server. Later saves reuse
                // that id instead of creating a second publication.
                st.id = saved.id
                st.online = published
                st.savedFingerprint = base
                st.savedAtMs = nowMillis()
                when (publish) {
                    true -> snackbar.show("En ligne sur le site, dans une minute")
                    false -> snackbar.show("Retiré du site")
                    null -> {}
                }
                // A failed refresh of the list is ignored, because the save itself already
                // succeeded.
                runCatching { publications = session.authed(publicationsLoader) }
            } catch (e: ServerException) {
                st.error = publishError(serverMessage(e))
                // Le rôle du compte a pu changer : on le relit.
                if (e.code == "forbidden") runCatching { session.refreshRole() }
            } finally {
                st.saving = false
            }
        }
    }

    fun deleteEditor() {
        val st = editor ?: return
        st.confirmDelete = false
        // A draft that was never saved has no server copy, so it is only closed.
        val id = st.id ?: return run { editor = null }
        run({ st.error = it }) {
            session.authed(DeleteDraftCall(id))
            editor = null
            publications = session.authed(DeleteEditorPublications())
            snackbar.show("Effacé du serveur")
        }
    }

    /**
     * Choisit une image sur l'appareil, l'envoie au serveur et rend sa référence `file:…`, ou null.
     * Une image de plus de 6 Mo est refusée avant l'envoi.
     */
    private suspend fun uploadPicked(): String? {
        val pick = TeddImagePicker.pick ?: run {
            snackbar.show("Pas de sélecteur d'images sur cet appareil.")
            return null
        }
        // If the picker fails or the user cancels, the result is null and no message is shown.
        val image = runCatching { pick() }.getOrNull() ?: return null
        // 6 * 1024 * 1024 is 6,291,456 bytes, and the check runs before anything is sent.
        if (image.bytes.size > 6 * 1024 * 1024) {
            snackbar.show("Cette image est trop lourde (6 Mo au plus)")
            return null
        }
        // Any content type other than PNG or WebP, including an unknown one, is named with a "jpg"
        // extension.
        val name = "image." + when (image.contentType) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        return try {
            "file:" + session.authed { api, access -> uploadPickedAction(api, access, image, name) }
        } catch (e: ServerException) {
            snackbar.show(serverMessage(e))
            null
        }
    }

    suspend fun pickCover(state: EditorState) {
        uploadPicked()?.let {
            state.cover = it
            refreshFiles()
        }
    }

    suspend fun pickPieceImage(state: EditorState) {
        uploadPicked()?.let {
            state.images.add(it to "")
            refreshFiles()
        }
    }

    /** Envoie une image choisie et l'insère dans le texte [body]. */
    suspend fun pickImageInto(state: EditorState, body: TextFieldState) {
        val ref = uploadPicked() ?: return
        body.format { t, s, _ -> MarkdownEdits.block(t, s, "![]($ref)") }
        refreshFiles()
    }

    /** Les octets d'une image du serveur, ou null en cas d'échec. */
    suspend fun imageBytes(id: String): ByteArray? = runCatching { session.authed(SiteImageBytesById(id)) }.getOrNull()

    /** Les octets d'un fichier de la galerie, ou null en cas d'échec. */
    suspend fun galleryBytes(f: ServerSiteFile): ByteArray? = runCatching {
        // Files owned by the site are fetched through a different call from the user's own files.
        if (f.owner_kind == "site") session.authed(SiteImageBytes(f))
        else session.authed(SignedImageBytes(f))
    }.getOrNull()

    /** Relit la galerie ; un échec garde la liste actuelle. */
    fun refreshFiles() {
        scope.launch { runCatching { SiteFilesLoader(this@AdminModel)() }.onSuccess { files = it } }
    }

    fun addToGallery() {
        scope.launch {
            uploadPicked() ?: return@launch
            refreshFiles()
            snackbar.show("Image ajoutée à la galerie")
        }
    }

    fun deleteFromGallery(f: ServerSiteFile) = run({ snackbar.show(it) }) {
        session.authed(DeleteSiteFile(f))
        files = session.authed(::fetchSiteFiles)
        snackbar.show("Image supprimée")
    }

    /** Met une publication sur l'accueil du site, ou l'en retire. */
    fun setFeatured(p: ServerPublication, featured: Boolean) = act(
        if (featured) "Sur l'accueil du site" else "Retiré de l'accueil",
    ) { api, access -> setFeaturedAction(api, access, p, featured) }

    /** Les publications d'un genre mises sur l'accueil, par rang puis de la plus récente à la plus ancienne. */
    fun featured(kind: String): List<ServerPublication> =
        publications.orEmpty()
            .filter { it.source_kind == kind && it.featured }
            .sortedWith(compareBy({ it.featured_rank ?: Long.MAX_VALUE }, { -it.published_at_ms }))

    /** Déplace une publication de [delta] places parmi celles de l'accueil du même genre. */
    fun moveFeatured(p: ServerPublication, delta: Int) {
        val list = featured(p.source_kind).toMutableList()
        val index = list.indexOfFirst { it.id == p.id }
        // The target is clamped to the list bounds. With [A, B, C], moving B by -5 gives [B, A,
        // C], and moving C by -1 gives [A, C, B]. The whole reordered list is then sent.
        val target = (index + delta).coerceIn(0, list.lastIndex)
        if (index < 0 || target == index) return
        list.add(target, list.removeAt(index))
        run({ snackbar.show(it) }) {
            session.authed { api, access -> api.featuredAll(access, list) }
            publications = session.authed(PublicationsRequest()::invoke)
        }
    }

    /** Range les publications [ids] d'un genre sur l'accueil, dans cet ordre. */
    fun reorder(kind: String, ids: List<String>, onDone: () -> Unit) {
        val byId = featured(kind).associateBy { it.id }
        run({ snackbar.show(it) }) {
            session.authed { api, access -> api.featuredAll(access, ids.mapNotNull { byId[it] }) }
            publications = session.authed(PublicationsRequest()::invoke)
            onDone()
        }
    }

    /** Retire de l'accueil la publication [id]. */
    fun removeFromHome(id: String, onDone: () -> Unit) {
        val p = publications.orEmpty().firstOrNull { it.id == id } ?: return
        setFeatured(p, false)
        onDone()
    }

    // Une action serveur, puis comptes et publications relus et [done] affiché.
    private fun act(
        done: String,
        onError: (String) -> Unit = { snackbar.show(it) },
        block: suspend (ServerApi, String) -> Unit,
    ) = run(onError) {
        // The success message appears only if the action and both rereads succeed. A failing
        // reread reports an error even though the action itself already took effect.
        formError = null
        session.authed(block)
        accounts = session.authed(AccountsLambda())
        publications = PublicationsLoader(this)()
        snackbar.show(done)
    }

    // Une seule tâche serveur à la fois ; une erreur serveur passe à [onError].
    private fun run(onError: (String) -> Unit, block: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch(block = runAction(this, block, onError))
    }
}
