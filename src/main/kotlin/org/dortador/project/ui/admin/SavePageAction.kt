/*
 * Passes every page field, including nullable id, role, translationOf and extras, unchanged to a
 * single savePage call, then clears the model's form.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.AboutExtras
import org.dortador.project.server.HomeExtras
import org.dortador.project.server.ServerApi

internal suspend fun savePageAction(
    api: ServerApi, access: String, id: String?, slug: String, lang: String,
    title: String, body: String, role: String?, translationOf: String?,
    published: Boolean, stats: List<Pair<String, String>>,
    home: HomeExtras?, about: AboutExtras?, model: AdminModel,
) {
    api.savePage(access, id, slug, lang, title, body, role, translationOf, published, stats, home, about)
    // Reached only if savePage returns normally, so a thrown failure leaves the form set.
    model.form = null
}
