/*
 * Builds a suspend action that saves the editor content as a page or a draft, chosen by st.isPage,
 * passing the published flag through and returning the server's result.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublished

/** enregistre le contenu de l'éditeur (page ou brouillon) et renvoie le résultat du serveur */
fun saveEditorResult(
    st: EditorState,
    published: Boolean,
): suspend (ServerApi, String) -> ServerPublished = { api, access ->
    if (st.isPage) {
        // Stats are parsed only for the home and about roles, and each of home and about is sent
        // only for its own role; translationOf is sent only when st.id is null.
        api.savePage(
            access = access,
            id = st.id,
            slug = slugify(st.slug),
            lang = st.lang,
            title = st.title.trim(),
            body = st.body.text.toString(),
            role = st.role,
            translationOf = if (st.id == null) st.translationOf else null,
            published = published,
            stats = if (st.role in listOf("home", "about")) parseStats(st.stats) else emptyList(),
            home = if (st.role == "home") st.home.value() else null,
            about = if (st.role == "about") st.about.value() else null,
            presentation = st.presentation(),
        )
    } else {
        // The same translationOf rule overrides whatever st.draft(published) put there.
        api.saveDraft(
            access,
            st.draft(published).copy(translationOf = if (st.id == null) st.translationOf else null),
        )
    }
}
