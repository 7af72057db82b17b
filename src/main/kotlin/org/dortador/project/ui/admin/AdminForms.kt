/*
 * Shows the form held in model.form above the section: either publishing a device source as a site
 * post, or writing a page. Each form keeps its inputs in remember(f) state, so a new form value
 * starts from fresh inputs. From the model, the forms read only sources, busy and formError, and
 * they send their results through publish, previewSource or savePage. Typed addresses go through
 * slugify both in the helper text and in what is sent. Cancelling sets model.form to null, and
 * OpenForm then draws nothing.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * The language buttons offer exactly these two codes, in this order.
 */
private val FORM_LANGS = listOf("fr", "en")

/** Le formulaire ouvert au-dessus de la rubrique : publier un contenu de l'appareil, ou écrire une page. */
@Composable
fun OpenForm(model: AdminModel) {
    when (val f = model.form) {
        null -> Unit
        is PublicationForm.Content -> PublishForm(model, f)
        is PublicationForm.Page -> PageForm(model, f)
    }
}

@Composable
private fun LangChoice(lang: String, onLang: (String) -> Unit) {
    // The current language is drawn as Primary and the other as Ghost; a click only reports the
    // choice to onLang.
    Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
        FORM_LANGS.forEach { l ->
            TeddButton(langName(l), { onLang(l) }, kind = if (l == lang) TeddButtonKind.Primary else TeddButtonKind.Ghost,
                size = TeddButtonSize.Sm)
        }
    }
}

/** Publier sur le site une note ou une pièce du portfolio de l'appareil, à l'adresse et dans la langue choisies. */
@Composable
private fun PublishForm(model: AdminModel, f: PublicationForm.Content) {
    // Only device sources whose kind matches the form are listed.
    val sources = model.sources.filter { it.kind == f.kind }
    var chosen by remember(f) { mutableStateOf<LocalSource?>(null) }
    var slug by remember(f) { mutableStateOf("") }
    var lang by remember(f) { mutableStateOf(f.lang) }
    // Any kind other than note is published under portfolio.
    val route = if (f.kind == "note") "blog" else "portfolio"
    TeddCard(
        Modifier.fillMaxWidth(),
        title = if (f.kind == "note") "Publier une note" else "Publier une pièce du portfolio",
        icon = "globe",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            // When the form carries an existing server article, an editor link is shown above the
            // source list.
            f.article?.let { a ->
                Text("« ${a.title} » est déjà sur le serveur.", color = TeddTokens.inkMuted, style = TeddType.caption)
                TeddButton("Ouvrir dans l'éditeur", { model.openEditor(a) }, size = TeddButtonSize.Sm)
            }
            if (sources.isEmpty()) Text("Rien de ce genre sur cet appareil.", color = TeddTokens.inkMuted, style = TeddType.caption)
            Column(Modifier.heightIn(max = 280.dp)) {
                sources.forEach { s ->
                    val selected = s == chosen
                    Text(
                        s.title, color = TeddTokens.ink, style = if (selected) TeddType.bodyStrong else TeddType.body,
                        modifier = Modifier.fillMaxWidth()
                            .background(if (selected) TeddTokens.surfaceSunken else TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
                            // Choosing a source proposes its title as the address, unless one is typed.
                            .clickable { chosen = s; if (slug.isBlank()) slug = slugify(s.title) }
                            .padding(horizontal = TeddSpace.s3, vertical = TeddSpace.s2),
                    )
                }
            }
            // With lockLang set, no choice is shown and the language stays at f.lang.
            if (!f.lockLang) LangChoice(lang) { lang = it }
            TeddField("Adresse", slug, { slug = it }, Modifier.fillMaxWidth(), helper = "/$lang/$route/${slugify(slug)}")
            FormError(model.formError)
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                // chosen is a delegated state, so it is copied into c, which lets the null checks
                // below smart-cast.
                val c = chosen
                // Publishing needs a chosen source, an address that is non-empty after slugify,
                // and a model that is not busy.
                TeddButton(
                    if (model.busy) "Publication…" else "Publier",
                    { if (c != null) model.publish(c, slugify(slug), lang, f.translationOf) },
                    kind = TeddButtonKind.Primary,
                    enabled = c != null && slugify(slug).isNotEmpty() && !model.busy,
                )
                // The preview is enabled as soon as a source is chosen, even while the address is
                // empty.
                TeddButton("Aperçu", { if (c != null) model.previewSource(c, PreviewDoc(f.kind, lang, slugify(slug), c.title, "")) },
                    enabled = c != null)
                TeddButton("Annuler", { model.form = null }, kind = TeddButtonKind.Ghost)
            }
        }
    }
}

/** Écrire une page du site : un brouillon, ou la mettre en ligne. Une page de rôle garde son adresse. */
@Composable
private fun PageForm(model: AdminModel, f: PublicationForm.Page) {
    val existing = f.existing
    var title by remember(f) { mutableStateOf(existing?.title ?: "") }
    var lang by remember(f) { mutableStateOf(existing?.lang ?: f.lang) }
    var slug by remember(f) { mutableStateOf(existing?.slug ?: "") }
    // An existing page's text is loaded from previewOf(existing).body.
    var body by remember(f) { mutableStateOf(existing?.let { previewOf(it).body } ?: "") }
    // Home and about pages have their address set by their role and language.
    val fixedSlug = when (f.role) {
        "home" -> if (lang == "en") "home" else "accueil"
        "about" -> if (lang == "en") "about" else "a-propos"
        else -> null
    }
    // Role pages ignore the typed slug entirely: role about with lang en gives about, and with fr
    // gives a-propos.
    val finalSlug = fixedSlug ?: slugify(slug)
    TeddCard(Modifier.fillMaxWidth(), title = if (existing == null) "Nouvelle page" else "Modifier la page", icon = "edit") {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            // A title fills the slug only for a new page without a fixed address; an existing page
            // keeps its slug.
            TeddField("Titre", title, { title = it; if (existing == null && fixedSlug == null) slug = slugify(it) }, Modifier.fillMaxWidth())
            // Only a new page can pick its language; an existing page keeps existing.lang.
            if (existing == null) LangChoice(lang) { lang = it }
            if (fixedSlug == null) TeddField("Adresse", slug, { slug = it }, Modifier.fillMaxWidth(), helper = "/$lang/$finalSlug")
            TeddField("Texte (markdown)", body, { body = it }, Modifier.fillMaxWidth().heightIn(min = 160.dp), singleLine = false)
            FormError(model.formError)
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                // Both save buttons share this readiness check: a non-blank title, a non-empty
                // final slug and a model that is not busy.
                val ready = title.isNotBlank() && finalSlug.isNotEmpty() && !model.busy
                TeddButton("Mettre en ligne", {
                    // The two calls differ only in the last argument, true here and false for the
                    // draft; existing?.id is null for a new page.
                    model.savePage(existing?.id, finalSlug, lang, title.trim(), body, f.role, f.translationOf, true)
                }, kind = TeddButtonKind.Primary, enabled = ready)
                TeddButton("Enregistrer le brouillon", {
                    model.savePage(existing?.id, finalSlug, lang, title.trim(), body, f.role, f.translationOf, false)
                }, enabled = ready)
                TeddButton("Annuler", { model.form = null }, kind = TeddButtonKind.Ghost)
            }
        }
    }
}
