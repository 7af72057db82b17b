package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.db.TeddRepositories
import org.dortador.project.server.LocalServerSession
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.adaptive.AdaptiveTwoPane
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SettingsScreen
import org.dortador.project.ui.settings.rememberSettingsDrawer

/** True for custom pages (a page without a role) and for content that is
 *  neither a note nor a portfolio piece. */
fun isOther(p: ServerPublication): Boolean = if (p.isPage) p.role == null
    else p.source_kind != "note" && p.source_kind != "portfolio_piece"

@Composable
fun AdminScreen(
    onNavigate: ((Section) -> Unit)? = {},
    repos: TeddRepositories? = null,
    modifier: Modifier = Modifier,
    /** Open directly on a tab or rubric, with a form, the preview or the
     *  editor (and its publish dialog) already open. */
    initialTab: AdminTab? = AdminTab.Site,
    initialRubric: SiteRubric = SiteRubric.Home,
    initialForm: AdminOpenForm = AdminOpenForm.None,
    initialPreview: ServerPublication? = null,
    initialEditor: ServerPublication? = null,
    initialPublishDialog: Boolean = false,
) {
    val session = LocalServerSession.current
    val drawer = rememberSettingsDrawer()
    val isSupra = session?.isSupra == true
    val scope = rememberCoroutineScope()
    // The model exists only for a supra session; for any other session, or none, it stays null and
    // the body shows an empty state.
    val model = session?.takeIf { isSupra }?.let {
        // Keyed on the session, so the initial tab, form, preview and editor are applied once per
        // session, when the model is created; later changes to those parameters are ignored.
        remember(it) {
            AdminModel(it, scope, repos).also { m ->
                // Accounts is a tab; everything else a rubric.
                m.openRubric(if (initialTab == AdminTab.Accounts) SiteRubric.Accounts else initialRubric)
                when (initialForm) {
                    AdminOpenForm.None -> Unit
                    // The content kind follows the initial rubric: Portfolio makes a
                    // "portfolio_piece", any other rubric a "note".
                    AdminOpenForm.Publish -> m.openPublish(
                        PublicationForm.Content(if (initialRubric == SiteRubric.Portfolio) "portfolio_piece" else "note", isNew = true))
                    // Home and About open with their role fixed; other rubrics open a page with a
                    // null role, which isOther counts as a custom page.
                    AdminOpenForm.Page -> m.openNewPage(when (initialRubric) {
                        SiteRubric.Home -> PublicationForm.Page(null, "home", roleFixed = true)
                        SiteRubric.About -> PublicationForm.Page(null, "about", roleFixed = true)
                        else -> PublicationForm.Page(null)
                    })
                }
                initialPreview?.let { m.openPreview(it) }
                if (initialEditor != null) {
                    m.openEditor(initialEditor)
                    // Runs after openEditor, because m.editor is read only once the editor has
                    // been opened.
                    if (initialPublishDialog) m.editor?.confirmPublish = true
                }
            }
        }
    }
    // Loads once per model instance, and again only when a new session creates a new model.
    if (model != null) LaunchedEffect(model) { model.load() }

    val body = @Composable { bodyModifier: Modifier, compact: Boolean ->
        when {
            session == null -> EmptyState(
                message = "Sign in to manage the site.",
            )
            !session.isSupra -> EmptyState(
                message = "Only the site admin can manage the site.",
                detail = "You're signed in, but this is reserved for the site's supra user.",
            )
            model == null -> Box(bodyModifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else -> AdminDashboard(model, drawer, bodyModifier, compact)
        }
    }

    WithWindowClass(modifier.fillMaxSize()) { wc ->
        when (wc) {
            WindowClass.Compact -> SettingsDrawerHost(
                drawer = drawer,
                onNavigate = onNavigate,
                secondary = { body(Modifier.fillMaxWidth(), true) },
            )
            WindowClass.Medium -> AdaptiveTwoPane(
                primary = { modifier, _ -> body(modifier, false) },
                secondary = { modifier -> SettingsScreen(onNavigate = onNavigate, modifier = modifier, showSignOut = false) },
            )
            WindowClass.Expanded -> Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // The nav rail is drawn only when a navigation callback is given.
                if (onNavigate != null) org.dortador.project.ui.library.AdaptiveNavRail(current = Section.Admin, onNavigate = onNavigate)
                // The compact flag is true on Compact windows, false on Medium, and follows
                // wc.isReadable on Expanded.
                Box(Modifier.weight(1f).fillMaxSize()) { body(Modifier.fillMaxSize(), wc.isReadable) }
                VerticalDivider()
                SettingsScreen(onNavigate = onNavigate, modifier = Modifier.width(280.dp).fillMaxHeight().verticalScroll(rememberScrollState()), showSignOut = false)
            }
        }
    }
}
