package org.dortador.project.ui.admin

import org.dortador.project.server.ServerPublication

/** Ce que le formulaire édite : un article (genre) ou une page libre (rôle). */
sealed interface PublicationForm {
    /** Un article de contenu. */
    data class Content(
        val kind: String = "note",
        val lang: String = "fr",
        val translationOf: String? = null,
        val lockKind: Boolean = false,
        val lockLang: Boolean = false,
        val existing: ServerPublication? = null,
        /** Un article à écrire, pas un contenu de l'appareil. */
        val isNew: Boolean = false,
        /** Déjà sur le serveur, et en ligne ou non. */
        val onServer: Boolean = false,
        val online: Boolean = false,
        /** L'article du serveur avec son contenu complet. */
        val article: ServerPublication? = null,
    ) : PublicationForm

    /** Une page libre. */
    data class Page(
        val existing: ServerPublication?,
        val role: String? = null,
        val lang: String = "fr",
        val translationOf: String? = null,
        val roleFixed: Boolean = false
    ) : PublicationForm
}
