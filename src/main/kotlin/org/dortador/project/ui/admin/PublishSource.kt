/*
 * Publishes the source's server copy by kind and slug, then clears the model's form.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ArticleMeta
import org.dortador.project.server.ServerApi

/**
 * Publie la source puis ferme le formulaire.
 */
suspend fun AdminModel.publishSource(
    api: ServerApi,
    access: String,
    source: LocalSource,
    slug: String,
    lang: String,
    translationOf: String?,
    article: ArticleMeta?,
) {
    // If this call throws, the form stays open.
    api.publish(access, source.kind, source.serverId, slug, lang, translationOf, article)
    form = null
}
