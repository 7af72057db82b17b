/*
 * Renders the back-office screen, which opens only for a session whose isSupra flag is set.
 * AdminScreen builds one AdminModel per such session, applies the requested starting rubric, form,
 * preview or editor, then loads the model once through LaunchedEffect. The window class picks the
 * frame: the drawer host alone, the nav rail with the rubric sidebar, or that plus a fixed
 * settings column. Every frame gives the same body lambda a modifier and a compact flag. Below
 * that, AdminBody chooses between the error state, the loading text, the accounts panel and the
 * site tab. AdminDialogs and the account forms read and write the model's shared fields
 * (confirmDelete, confirmRevoke, confirmUnpublish, quotaOf, creating, formError, busy) to open,
 * close and gate each action, while helpers turn byte counts and epoch milliseconds into French
 * labels.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.nowMillis
import org.dortador.project.server.LocalServerSession
import org.dortador.project.server.ServerAccount
import org.dortador.project.server.ServerPlatformCount
import org.dortador.project.server.ServerPublication
import org.dortador.project.server.ServerSession
import org.dortador.project.server.ServerStats
import org.dortador.project.server.ServerWeekCount
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddChip
import org.dortador.project.ui.TeddConfirmDialog
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SettingsDrawerState
import org.dortador.project.ui.settings.SettingsScreen
import org.dortador.project.ui.settings.rememberSettingsDrawer
import org.dortador.project.ui.teddPasswordTransformation
import org.dortador.project.ui.teddSurface

/** True for custom pages (a page without a role) and for content that is
 *  neither a note nor a portfolio piece. */
fun isOther(p: ServerPublication): Boolean = if (p.isPage) p.role == null
    else p.source_kind != "note" && p.source_kind != "portfolio_piece"

/**
 * Entry point of the admin screen. The initial* parameters are read only when the model is first
 * built for a session, so changing them later has no effect until the session changes.
 */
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
    // The session comes from the composition local, so signing in or out elsewhere recomposes this
    // screen with a new or null value.
    val session = LocalServerSession.current
    val drawer = rememberSettingsDrawer()
    val isSupra = session?.isSupra == true
    val scope = rememberCoroutineScope()
    // A model exists only for a supra session. remember is keyed on the session, so a different
    // session object builds a fresh AdminModel and replays the initial setup below.
    val model = session?.takeIf { isSupra }?.let {
        remember(it) {
            // The setup runs inside also, once per remembered model, not on every recomposition.
            AdminModel(it, scope, repos).also { m ->
                // Accounts is a tab; everything else a rubric.
                m.openRubric(if (initialTab == AdminTab.Accounts) SiteRubric.Accounts else initialRubric)
                // For Publish, a Portfolio rubric starts a new "portfolio_piece" and any other
                // rubric a new "note". For Page, Home and About get a page with that fixed role,
                // and every other rubric a page with no role.
                when (initialForm) {
                    AdminOpenForm.None -> Unit
                    AdminOpenForm.Publish -> m.openPublish(
                        PublicationForm.Content(if (initialRubric == SiteRubric.Portfolio) "portfolio_piece" else "note", isNew = true))
                    AdminOpenForm.Page -> m.openNewPage(when (initialRubric) {
                        SiteRubric.Home -> PublicationForm.Page(null, "home", roleFixed = true)
                        SiteRubric.About -> PublicationForm.Page(null, "about", roleFixed = true)
                        else -> PublicationForm.Page(null)
                    })
                }
                // The preview and the editor are opened after the form, so a caller can ask for
                // any mix of them at once.
                initialPreview?.let { m.openPreview(it) }
                // The publish dialog flag is set only through model.editor after openEditor, so it
                // has no effect without an initial editor.
                if (initialEditor != null) {
                    m.openEditor(initialEditor)
                    if (initialPublishDialog) m.editor?.confirmPublish = true
                }
            }
        }
    }
    // Keyed on the model, so loading runs once per model and again only when a new session creates
    // a new one.
    if (model != null) LaunchedEffect(model) { model.load() }

    // One body shared by every window class. The caller passes the modifier and whether the layout
    // is compact.
    val body = @Composable { bodyModifier: Modifier, compact: Boolean ->
        when {
            // No session, or one that is not the supra_user: the locked empty state.
            session == null || !session.isSupra -> AdminScreenBody(session, null, drawer, bodyModifier, compact)
            // A spinner shown while no model exists for a session that passed the first check.
            model == null -> Box(bodyModifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else -> AdminScreenBody(session, model, drawer, bodyModifier, compact)
        }
    }

    // Compact windows get only the drawer host around the body. Medium adds the nav rail and
    // sidebar. Expanded also keeps a 280 dp settings column beside the content.
    WithWindowClass(modifier.fillMaxSize()) { wc ->
        when (wc) {
            // Compact passes true, so the body uses its tighter padding and shows the console
            // label and rubric chips.
            WindowClass.Compact -> SettingsDrawerHost(state = drawer, onNavigate = onNavigate) {
                body(Modifier.fillMaxWidth(), true)
            }
            WindowClass.Medium -> SettingsDrawerHost(state = drawer, onNavigate = onNavigate) {
                // An absent onNavigate is replaced by a no-op, because the rail needs a non-null
                // callback.
                AdminScreenContent(onNavigate ?: {}, drawer, model, body)
            }
            WindowClass.Expanded -> Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // The nav rail and the rubric sidebar come with the admin content; the compact flag
                // is true only on Compact windows.
                Box(Modifier.weight(1f).fillMaxSize()) { AdminScreenContent(onNavigate ?: {}, drawer, model, body) }
                // Separates the admin content from the settings column, which takes a fixed 280
                // dp, while the content takes the rest through weight(1f).
                VerticalDivider()
                // The sign-out button is turned off in this embedded settings column.
                SettingsScreen(onNavigate = onNavigate, modifier = Modifier.width(280.dp).fillMaxHeight(), showSignOut = false)
            }
        }
    }
}

/**
 * Back-office console.
 */
@Composable
private fun AdminContent(model: AdminModel, session: ServerSession, compact: Boolean) {
    // Provide the model's image loader to all content below.
    val imageLoader = remember<suspend (String) -> ByteArray?>(model) { { id -> model.imageBytes(id) } }
    // The loader is remembered per model, so the provided value keeps the same reference across
    // recompositions and readers below are not invalidated needlessly.
    CompositionLocalProvider(LocalSiteImageLoader provides imageLoader) {
        // The open editor, or the rubric, with the admin dialogs over either.
        adminContentBody(model, compact, session)
    }
}

// The Rubric journey's scrolling console column.
@Composable
private fun RubricContent(model: AdminModel, session: ServerSession, compact: Boolean) {
    // The whole rubric column scrolls as one, so long panels such as the account list scroll with
    // their header. Compact windows use smaller side and vertical padding and smaller gaps.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = if (compact) TeddSpace.S4 else TeddSpace.S8, vertical = if (compact) TeddSpace.S4 else TeddSpace.S6),
        verticalArrangement = Arrangement.spacedBy(if (compact) TeddSpace.S4 else TeddSpace.S5),
    ) {
        // Compact only: a single-line, ellipsized console label plus the journey chips.
        if (compact) {
            val console = session.url.removePrefix("https://").removePrefix("http://").uppercase()
            Text("BACK-OFFICE · $console", style = TeddType.overline, color = TeddTokens.inkMuted, maxLines = 1,
                softWrap = false, overflow = TextOverflow.Ellipsis)
            // The chips replace the sidebar, which compact windows do not show.
            RubricChips(model)
        }
        AdminBody(model, session, compact)
    }
}

/** The module sections. */
private val ADMIN_SECTIONS = listOf("COURSES", "SUBJECTS", "TEST_SERIES", "ORGANISATIONS")

/** Shows the server error, the loading state, or the panel of the selected rubric. */
@Composable
private fun AdminBody(model: AdminModel, session: ServerSession, compact: Boolean) {
    // Read once into a local so the smart cast to non-null works for the description below.
    val error = model.error
    // The order matters: an error wins over loading, and a null accounts list means the first load
    // has not finished.
    when {
        error != null -> {
            // The retry action simply calls load again. It is remembered per model so the button
            // keeps a stable callback.
            TeddEmptyState(
                title = "Le serveur n'a pas répondu comme prévu",
                modifier = Modifier.padding(top = TeddSpace.s8),
                description = error,
                icon = "alert",
                actionLabel = "Réessayer",
                onAction = remember(model) { { model.load() } },
            )
        }
        // The header stays visible during loading so the rubric navigation is still reachable.
        model.accounts == null -> {
            RubricHeader(model, compact = compact)
            Text("Chargement…", color = TeddTokens.inkMuted, style = TeddType.body)
        }
        else -> when (model.rubric) {
            // Only the Accounts rubric has its own panel. Every other rubric goes to SiteTab.
            SiteRubric.Accounts -> AccountsPanel(model, session, compact = compact)
            else -> SiteTab(model, compact = compact)
        }
    }
}

/** Confirmation dialogs for the pending account and publication actions. */
@Composable
private fun AdminDialogs(model: AdminModel) {
    // Each dialog appears while its model field is set. Dismiss clears that field, and confirm
    // hands the stored target to the model.
    model.confirmDelete?.let { a ->
        val title = "Supprimer ce compte ?"
        val text = "${a.email} et toutes ses données seront supprimés du serveur. C'est définitif."
        // Keyed on the account too, so a new target gets a new callback instead of one that still
        // holds the previous account.
        val onConfirm = remember(model, a) { { model.delete(a) } }
        val onDismiss = remember(model) { { model.confirmDelete = null } }
        TeddConfirmDialog(
            title = title,
            text = text,
            confirmLabel = "Supprimer le compte",
            onConfirm = onConfirm,
            onDismiss = onDismiss,
        )
    }
    // Revoke is shown with dangerous = false, unlike deletion, since the text says the data stays.
    model.confirmRevoke?.let { a ->
        val title = "Déconnecter de partout ?"
        val text = "Tous les appareils de ${a.email} devront se reconnecter avec le mot de passe. Les données restent."
        val onConfirm = remember(model, a) { { model.revoke(a) } }
        val onDismiss = remember(model) { { model.confirmRevoke = null } }
        TeddConfirmDialog(
            title = title,
            text = text,
            confirmLabel = "Déconnecter",
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            dangerous = false,
        )
    }
    // This one is a Boolean flag, not a target, because it applies to every publication marked
    // example.
    if (model.confirmRemoveExamples) {
        // A null publication list counts as zero examples.
        val count = model.publications.orEmpty().count { it.example }
        val title = "Retirer les exemples ?"
        val text = "Les $count exemples encore présents seront effacés du serveur. Ce que tu as réécrit reste."
        val onConfirm = remember(model) { { model.removeExamples() } }
        val onDismiss = remember(model) { { model.confirmRemoveExamples = false } }
        TeddConfirmDialog(
            title = title,
            text = text,
            confirmLabel = "Retirer les exemples",
            onConfirm = onConfirm,
            onDismiss = onDismiss,
        )
    }
    // Unpublishing targets one publication. Its title is quoted in the text so the admin can see
    // which one.
    model.confirmUnpublish?.let { p ->
        val title = "Retirer du site ?"
        val text = "« ${p.title} » ne sera plus lisible sur le site. La copie publiée est conservée."
        val onConfirm = remember(model, p) { { model.unpublish(p) } }
        val onDismiss = remember(model) { { model.confirmUnpublish = null } }
        TeddConfirmDialog(
            title = title,
            text = text,
            confirmLabel = "Retirer du site",
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            dangerous = false,
        )
    }
}

// Lays out the rubric header, activity tiles, the account creation and quota forms, and either a
// compact account list or a full account table.
@Composable
private fun AccountsPanel(model: AdminModel, session: ServerSession, compact: Boolean) {
    // A null list renders as empty. AdminBody only shows this panel once accounts is non-null.
    val accounts = model.accounts.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s4)) {
        // The header's trailing slot holds the "Nouveau compte" button, which hides itself while
        // the form is open.
        RubricHeader(model, compact) { NewAccountAction(model) }

        // Tiles appear only once stats have arrived. Without them the panel starts directly with
        // the forms or the list.
        model.stats?.let { ActivityTiles(it, compact) }

        // Both forms can be shown together here, but the menu and the header button clear each
        // other's flag when they open one.
        if (model.creating) NewAccountForm(model)
        model.quotaOf?.let { QuotaForm(model, it) }

        // Compact windows get stacked rows. Wider ones get a table whose columns come from the
        // same account fields.
        if (compact) {
            Column(Modifier.fillMaxWidth().teddSurface(RoundedCornerShape(TeddTokens.rMd)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                // forEachIndexed lets the separator be skipped before the first row, so lines
                // appear only between accounts.
                accounts.forEachIndexed { i, a ->
                    // Thin separator line between consecutive accounts
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp)
                        .background(TeddTokens.line))
                    // An account counts as self when its email equals the session email. That
                    // hides deletion in its menu.
                    AccountRow(a, a.email == session.email, model)
                }
            }
        } else {
            // Only the first column flexes through weight 1f. The others have fixed widths, and
            // the last, unlabeled 40 dp column holds the menu.
            val cols = listOf(
                TableColumn("Compte", 1f),
                TableColumn("Appareils", width = 88.dp),
                TableColumn("Stockage", width = 150.dp),
                TableColumn("Dernière activité", width = 160.dp),
                TableColumn("", width = 40.dp),
            )
            // Each row is a list of cell composables in the same order as cols, one per column.
            val rows = accounts.map { a ->
                val isSelf = a.email == session.email
                listOf<@Composable () -> Unit>(
                    { AccountNameColumn(a, isSelf) },
                    { DevicesCell(a) },
                    { StorageCell(a) },
                    { ActivityCell(a) },
                    { AccountMenu(a, isSelf, model) },
                )
            }
            // The column specs and the cell lists are passed to AdminTable together.
            AdminTable(cols, rows)
        }
    }
}

/**
 * Four count tiles, an optional one-line device summary by platform, and an optional bar chart of
 * weekly sign-ups.
 */
@Composable
private fun ActivityTiles(stats: ServerStats, compact: Boolean) {
    // The second tile's hint gets a plural "s" only when there is more than one account, so 1
    // gives "sur 1 compte" and 3 gives "sur 3 comptes".
    val tiles = listOf(
        Triple("EN LIGNE", stats.online_now, "application ouverte maintenant"),
        Triple("AUJOURD'HUI", stats.active_today, "sur ${stats.accounts} compte${if (stats.accounts > 1) "s" else ""}"),
        Triple("7 JOURS", stats.active_7d, "comptes actifs"),
        Triple("30 JOURS", stats.active_30d, "comptes actifs"),
    )
    // Détail par appareil, résumé sur une seule ligne.
    val byPlatform = stats.devices.joinToString(" · ") {
        "${platformLabel(it.platform)} ${it.devices}"
    }
    // The FlowRow wraps the tiles, and each tile's weight shares its row's width.
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
        // En mode compact, au plus 2 tuiles par rangée (4 sinon).
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
            maxItemsInEachRow = if (compact) 2 else 4,
        ) {
            // The tiles are laid out by ActivityTileCards, which needs the FlowRowScope to apply
            // weights.
            ActivityTileCards(tiles)
        }
        // The summary is empty, and so hidden, when the stats list no devices.
        if (byPlatform.isNotEmpty()) {
            Text(
                "Appareils : " + byPlatform,
                color = TeddTokens.inkMuted,
                style = TeddType.monoSm.copy(fontSize = 11.sp),
            )
        }

        // Mini histogramme des comptes créés par semaine.
        if (stats.signups_by_week.isNotEmpty()) {
            // The largest weekly count scales the bars. coerceAtLeast(1) keeps an all-zero series
            // from dividing by zero.
            val max = stats.signups_by_week.maxOf { it.accounts }.coerceAtLeast(1)
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
                Text("COMPTES CRÉÉS · 8 SEMAINES", color = TeddTokens.inkMuted, style = TeddType.overline)
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    for (w in stats.signups_by_week) {
                        // Each bar is 4 dp plus up to 20 dp in proportion to the largest week.
                        // With a largest week of 10 accounts, a week of 5 gives 4 + 100 / 10 = 14
                        // dp, the largest gives 24 dp and an empty week gives 4 dp in the line
                        // colour.
                        val h = (4 + (20 * w.accounts / max)).toInt()
                        Box(
                            Modifier
                                .width(14.dp)
                                .height(h.dp)
                                .background(
                                    if (w.accounts > 0) TeddTokens.limeStrong else TeddTokens.line,
                                    RoundedCornerShape(2.dp),
                                ),
                        )
                    }
                }
                // substring(5) drops the first five characters of week_start, so a string shaped
                // like YYYY-MM-DD shows as MM-DD. It throws if the string is shorter than five
                // characters.
                Text(
                    stats.signups_by_week.joinToString(" · ") { "S${it.week_start.substring(5)}: ${it.accounts}" },
                    color = TeddTokens.inkMuted, style = TeddType.monoSm.copy(fontSize = 11.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// Teintes calmes et lisibles pour le badge de rôle.
private val AdminRed = Color(0xFF7F1D1D)

/**
 * Background tint paired with AdminRed for the supra_user badge.
 */
private val AdminRedTint = Color(0xFFFDECEC)

/**
 * Text colour of the member badge.
 */
private val EmailBlue = Color(0xFF1D4ED8)

/**
 * Background tint paired with EmailBlue for the member badge.
 */
private val EmailBlueTint = Color(0xFFE8EEFB)

/**
 * Text colour of the badge for every other role.
 */
private val ViewerGreen = Color(0xFF166534)

/**
 * Background tint paired with ViewerGreen.
 */
private val ViewerGreenTint = Color(0xFFE8F5EB)

private val Ink25 = Color(0xFF42484A)

/**
 * Returns the French label and a pair of text colour and background tint. Any role other than
 * "supra_user" and "member" is shown as "Lecteur".
 */
private fun roleBadge(role: String): Pair<String, Pair<Color, Color>> =
    when (role) {
        "supra_user" -> Pair("Super utilisateur", AdminRed to AdminRedTint)
        "member" -> Pair("Membre", EmailBlue to EmailBlueTint)
        else -> Pair("Lecteur", ViewerGreen to ViewerGreenTint)
    }

/**
 * Maps the known platform keys to French nouns. An unknown key is returned unchanged, so new
 * platforms still show.
 */
private fun platformLabel(p: String): String =
    when (p) {
        "desktop" -> "ordinateur"
        "android" -> "téléphone"
        "web" -> "navigateur"
        "ios" -> "iPhone"
        "wear" -> "montre"
        else -> p
    }

/**
 * Builds a French "last active" phrase from how long ago the account was last seen. The checks run
 * in order, and each bucket uses whole minutes, hours or days.
 */
private fun lastActivity(lastSeenMs: Long?): String {
    // A null timestamp means the account has never synced.
    if (lastSeenMs == null) return "jamais synchronisé"
    // A timestamp in the future gives a negative difference, which falls into the first bucket, "à
    // l'instant".
    val ago = nowMillis() - lastSeenMs
    // Long division truncates, so 119 seconds is 1 minute.
    val min = ago / 60_000
    return when {
        min < 2 -> "actif à l'instant"
        min < 60 -> "actif il y a $min min"
        // 150 minutes gives 150 / 60 = 2, so "actif il y a 2 h".
        min < 24 * 60 -> "actif il y a ${min / 60} h"
        // From 24 h up to just under 48 h the phrase is "hier". 72 h gives 4320 / 1440 = 3 days.
        min < 48 * 60 -> "actif hier"
        else -> "actif il y a ${min / (24 * 60)} jours"
    }
}

/**
 * Menu d'actions d'un compte dans l'administration, sur le modèle « ⋯ » des
 * projets (changer le quota toujours ; révoquer toujours ; supprimer seulement
 * pour un compte qui n'est pas super-utilisateur et qui n'est pas soi-même).
 */
@Composable
private fun AccountMenu(a: ServerAccount, isSelf: Boolean, model: AdminModel) {
    // Checked against the account's own role, so no supra_user can be deleted from this menu,
    // whoever is signed in.
    val supra = a.role == "supra_user"
    ProjectMoreMenu(
        buildList {
            add(
                MenuAction("Changer le quota", "edit", {
                    model.quotaOf = a
                    model.creating = false
                    model.formError = null
                }),
            )
            // Revoking only sets the pending target. The confirmation dialog performs the action.
            add(MenuAction("Déconnecter de partout", "lock", { model.confirmRevoke = a }))
            if (!supra && !isSelf)
                // The fourth argument is true only on this item, the one that deletes.
                add(MenuAction("Supprimer le compte", "trash", { model.confirmDelete = a }, true))
        },
    )
}

/**
 * One row of the account list: the email with the role and self tags, the creation and activity
 * line, the storage usage, and the account menu at the end.
 */
@Composable
private fun AccountRow(a: ServerAccount, isSelf: Boolean, model: AdminModel) {
    // Compact version of the table row. It puts every column's data on one line set, with the menu
    // kept at the end.
    val supraUser = a.role == "supra_user"
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = TeddSpace.s4, end = TeddSpace.s2, top = TeddSpace.s3, bottom = TeddSpace.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4),
    ) {
        // weight(1f) gives the text column the remaining width, so long emails ellipsize instead
        // of pushing the menu off screen.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                // One line only, so a long address is cut with an ellipsis.
                Text(a.email, style = TeddType.bodyStrong, color = TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (supraUser) {
                    // The supra_user tag comes from the account's role, not from the session.
                    TeddTag("supra_user", tone = TeddTagTone.Public, icon = "globe")
                }
                // Marks the signed-in admin's own row.
                if (isSelf) {
                    TeddTag("toi", tone = TeddTagTone.Outline)
                }
            }
            // "appareil" gets an "s" only for more than one device: 0 and 1 stay singular.
            Text(
                "créé le ${formatDay(a.created_at_ms)} · ${a.devices} appareil${if (a.devices > 1) "s" else ""}" +
                " · ${lastActivity(a.last_seen_ms)}",
                style = TeddType.caption,
                color = TeddTokens.inkMuted,
            )
            // Storage used by the account against its storage limit.
            Text(
                "${formatBytes(a.storage_used_bytes)} sur ${formatBytes(a.storage_limit_bytes)}",
                style = TeddType.monoSm.copy(fontSize = 11.sp),
                color = TeddTokens.inkMuted,
            )
        }
        // The same menu as in the table, so both layouts offer the same actions.
        AccountMenu(a, isSelf, model)
    }
}

/**
 * Integer division by 86 400 000 ms turns the timestamp into a day count since the epoch, in UTC.
 * For example, 172 800 000 ms is day 2. The short format is tried first, and the ISO string is the
 * fallback when it returns null.
 */
fun formatDay(epochMs: Long): String {
    // The Int conversion keeps only the day number that TeddDates expects.
    val iso = TeddDates.isoFromDays((epochMs / 86_400_000L).toInt())
    // The true argument is passed on to formatShort unchanged.
    return TeddDates.formatShort(iso, true) ?: iso
}

/**
 * Formats a byte count with French unit abbreviations and one decimal, using a comma and dropping
 * ",0". For example, 1536 gives "1,5 Ko", 1024 gives "1 Ko" and 1023 gives "1023 o".
 */
fun formatBytes(bytes: Long): String {
    val units = listOf("o", "Ko", "Mo", "Go", "To")
    var value = bytes.toDouble()
    var index = 0
    // Divides by 1024 until the value is below 1024 or the last unit (To) is reached. Larger
    // values stay in To with a big number.
    while (value >= 1024 && index < units.lastIndex) {
        value /= 1024
        index++
    }
    // The value is rounded to tenths after the loop, so 1 048 000 bytes (about 1023.4 Ko) stays in
    // Ko, while values that round up can show as "1024 Ko".
    val tenths = round(value * 10).toLong()
    // An integer tenths value keeps the decimal exact: 15 tenths splits into 15 / 10 = 1 and 15 %
    // 10 = 5.
    return if (tenths % 10L == 0L) "${tenths / 10L} ${units[index]}" else "${tenths / 10L},${tenths % 10L} ${units[index]}"
}

/**
 * Shared inline error line for the account forms.
 */
@Composable
fun FormError(message: String?) {
    // A null message renders nothing, so callers can pass model.formError directly.
    if (message == null) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
        TeddIcon("alert", size = 16.dp, tint = TeddTokens.danger)
        Text(message, style = TeddType.caption, color = TeddTokens.danger)
    }
}


/** Saisie du quota de stockage (en Mo) d’un compte. */
@Composable
private fun QuotaForm(model: AdminModel, a: ServerAccount) {
    // Keyed on the account id, so opening the form for another account resets the field. The start
    // value is the current limit in whole Mo, rounded down, so 1.5 Mo shows as "1".
    val megabytes = remember(a.id) { mutableStateOf((a.storage_limit_bytes / (1024L * 1024L)).toString()) }
    // Parsed on each recomposition. It is null for an empty field or a number too large for a
    // Long, and that null disables saving.
    val value = megabytes.value.trim().toLongOrNull()
    TeddCard(
        modifier = Modifier.widthIn(max = 520.dp),
        padding = PaddingValues(TeddSpace.S5),
        title = "Quota de ${a.email}",
        icon = "edit"
    ) {
        // The parsed value is passed in so the content does not have to parse the text again.
        QuotaFormContent(a, megabytes, model, value)
    }
}

// ---------------- Tableau des comptes ----------------

/** Cellule "Compte" : e-mail + date de création ; tag « supra_user » et « toi ». */
@Composable
private fun AccountNameColumn(a: ServerAccount, isSelf: Boolean) {
    // Table version of the name column. It lacks the device and activity line, which have their
    // own columns here.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.CenterVertically) {
            // Ellipsized because the column shares the table width with the fixed-width columns.
            Text(a.email, style = TeddType.bodyStrong, color = TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (a.role == "supra_user") TeddTag("supra_user", tone = TeddTagTone.Public, icon = "globe")
            if (isSelf) TeddTag("toi", tone = TeddTagTone.Outline)
        }
        // Uses the same date helper as the compact row.
        Text("créé le ${formatDay(a.created_at_ms)}", style = TeddType.caption, color = TeddTokens.inkMuted)
    }
}

/** Cellule "Appareils". */
@Composable
private fun DevicesCell(a: ServerAccount) = MonoCell("${a.devices}")

/** Cellule "Stockage" : utilisé sur limite. */
@Composable
private fun StorageCell(a: ServerAccount) {
    // The same "used sur limit" text as the compact row, set in the monospace cell.
    MonoCell("${formatBytes(a.storage_used_bytes)} sur ${formatBytes(a.storage_limit_bytes)}")
}

/** Cellule "Activité" : dernière activité du compte, sur une ligne. */
@Composable
private fun ActivityCell(a: ServerAccount) {
    // The same phrase as the compact row, kept to one line to fit the 160 dp column.
    val last = lastActivity(a.last_seen_ms)
    Text(last, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// Header action of the accounts panel: opens the creation form and clears its previous state.
@Composable
private fun NewAccountAction(model: AdminModel) {
    // The button is hidden while the form is open, so a second click cannot reset it.
    if (!model.creating) {
        // Opening the creation form clears the previous error and closes any open quota form.
        TeddButton("Nouveau compte", {
            model.creating = true
            model.formError = null
            model.quotaOf = null
        }, kind = TeddButtonKind.Primary, icon = "plus")
    }
}

/**
 * Count first, then the platform noun, for example "2 téléphone". The noun is not made plural.
 */
private fun platformCountLabel(it: ServerPlatformCount): CharSequence = "${it.devices} ${platformLabel(it.platform)}"

/**
 * Only the number of accounts for the week.
 */
private fun weekCountLabel(it: ServerWeekCount): CharSequence = it.accounts.toString()

// One card per (label, value, hint) tile, sharing the row width evenly.
@Composable
internal fun FlowRowScope.ActivityTileCards(tiles: List<Triple<String, Long, String>>) {
    // Each tile takes weight 1f, so tiles in a row split its width evenly. With two per row on
    // compact windows, each takes half.
    tiles.forEach { (label, value, hint) ->
        Column(
            Modifier.weight(1f)
                .teddSurface(RoundedCornerShape(TeddTokens.rMd))
                .padding(TeddSpace.s4),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The order is label, value, then hint, matching the Triple order.
            Text(label, color = TeddTokens.inkMuted, style = TeddType.overline)
            // The value is drawn large in monospace, the main figure of the tile.
            Text(value.toString(), color = TeddTokens.ink, style = TeddType.monoSm.copy(fontSize = 26.sp))
            // The hint is cut to one line so every tile keeps the same height.
            Text(hint, color = TeddTokens.inkMuted, style = TeddType.caption,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Lays out the admin screen's row: the navigation rail, the optional sidebar
 * and the body content.
 */
@Composable
private fun AdminScreenContent(
    onNavigate: (Section) -> Unit,
    drawer: SettingsDrawerState,
    model: AdminModel?,
    body: @Composable (Modifier, Boolean) -> Unit,
) {
    // The row fills the space and paints the app background behind the rail, the sidebar and the
    // body.
    Row(
        Modifier.fillMaxSize().background(TeddTokens.bg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The settings opener is remembered per drawer, so the rail keeps a stable callback.
        TeddNavRail(
            current = Section.Admin,
            onNavigate = onNavigate,
            onOpenSettings = remember(drawer) { drawer::open },
        )
        // The sidebar is hidden while an editor is open.
        if (model != null && model.editor == null) {
            // The sidebar needs a model. Without one, only the rail and the body show.
            AdminSidebar(model)
        }
        // The body takes the width left after the rail and sidebar, and is told it is not compact.
        body(Modifier.weight(1f).fillMaxSize(), false)
    }
}

/**
 * Wraps either the admin content with its snackbar, or the locked empty state when there is no
 * session or no model.
 */
@Composable
private fun AdminScreenBody(
    session: ServerSession?,
    model: AdminModel?,
    drawer: SettingsDrawerState,
    bodyModifier: Modifier,
    compact: Boolean,
) {
    // A Box, so the snackbar can be aligned over the content.
    Box(modifier = bodyModifier) {
        if (session != null && model != null) {
            // The content comes first in the Box, so the snackbar drawn after it sits on top.
            AdminContent(
                model = model,
                session = session,
                compact = compact,
            )

            // The snackbar sits 28 dp above the bottom edge, centred.
            TeddSnackbarHost(
                state = model.snackbar,
                modifier = Modifier.align(alignment = Alignment.BottomCenter).padding(bottom = 28.dp),
            )
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // On compact windows the empty state has no action, since openSettings and the
                // label are both null.
                val openSettings = if (compact) null else remember(drawer) {
                    drawer::open
                }
                // The action label and the callback are null together, so no button shows without
                // a handler.
                TeddEmptyState(
                    title = "Réservé au supra_user",
                    message = "Connecte-toi au serveur avec le compte qui tient le site, dans les Réglages.",
                    icon = "lock",
                    actionLabel = if (compact) null else "Ouvrir les réglages",
                    onAction = openSettings,
                )
            }
        }
    }
}

// Compact windows stack the body above the bottom navigation; wider windows host it in the settings drawer.
@Composable
private fun adminScreenContent(
    drawer: SettingsDrawerState,
    onNavigate: (Section) -> Unit,
    body: @Composable (Modifier, Boolean) -> Unit,
    model: AdminModel,
    wc: WindowClass,
) {
    // Compact windows add the bottom navigation and system-bar padding here. Other window classes
    // reuse AdminScreenContent inside the drawer host.
    when (wc) {
        WindowClass.Compact -> Column(
            Modifier.fillMaxSize().background(TeddTokens.bg).statusBarsPadding()
        ) {
            // weight(1f) leaves room at the bottom for the navigation bar, and the body is told it
            // is compact.
            body(Modifier.weight(1f).fillMaxWidth(), true)
            // Bottom navigation inset by the system navigation bar height.
            TeddBottomNav(Section.Admin, onNavigate, modifier = Modifier.navigationBarsPadding())
        }
        else ->
            SettingsDrawerHost(state = drawer, onNavigate = onNavigate) {
                AdminScreenContent(onNavigate, drawer, model, body)
            }
    }
}

// Shows the open editor if there is one, otherwise the rubric content, plus the admin dialogs on top.
@Composable
private fun adminContentBody(
    model: AdminModel,
    compact: Boolean,
    session: ServerSession,
) {
    // Read once so the smart cast lets the non-null editor be passed on.
    val editor = model.editor
    if (editor != null) {
        // The editor replaces the rubric column entirely while it is open.
        EditorScreen(model, editor, compact)
    } else {
        RubricContent(model, session, compact)
    }
    // The dialogs are composed after whichever branch is shown, so they stay available over the
    // editor or the rubric.
    AdminDialogs(model)
    // The preview dialog, composed alongside the other dialogs.
    PreviewDialog(model)
    // The gallery picker dialog, the last one composed.
    GalleryPickerDialog(model)
}

/** Formulaire de création d'un compte ordinaire (e-mail + mdp provisoire). */
@Composable
internal fun NewAccountForm(model: AdminModel) {
    // Plain remember with no key, so the fields keep their text across recompositions and start
    // empty each time the form enters composition again.
    var email by remember { mutableStateOf("") }
    // The password is held only in this composable's state and given to model.create when
    // submitted.
    var password by remember { mutableStateOf("") }

    // A card around the creation form.
    TeddCard {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            // Reminds the admin to hand over the password, which the user can change once signed
            // in.
            Text(
                "Un compte ordinaire. Transmets-lui son mot de passe : il pourra le changer une fois connecté.",
                style = TeddType.caption,
                color = TeddTokens.inkMuted,
            )
            // The email field, with a placeholder address.
            TeddField(
                label = "E-mail",
                value = email,
                onValueChange = { email = it },
                placeholder = "prenom@exemple.org",
            )
            // The password is masked by the app's visual transformation.
            TeddField(
                label = "Mot de passe",
                value = password,
                onValueChange = { password = it },
                visualTransformation = teddPasswordTransformation(),
            )
            // Shows the model's error, if any.
            FormError(model.formError)
            // The submit and cancel buttons.
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                // Enabled only when the model is idle, the email contains an '@' and the password
                // is not empty. The label changes while a request is running.
                TeddButton(
                    text = if (model.busy) "Création…" else "Créer le compte",
                    onClick = { model.create(email, password) },
                    kind = TeddButtonKind.Primary,
                    enabled = !model.busy && email.contains('@') && password.isNotEmpty(),
                )
                // Cancel only closes the form. The typed values are lost once the form leaves
                // composition.
                TeddButton(
                    text = "Annuler",
                    onClick = { model.creating = false },
                    kind = TeddButtonKind.Ghost,
                )
            }
        }
    }
}

/** Ne garde que les chiffres de la saisie de la limite en Mo. */
private fun onMegabytesChange(megabytes: MutableState<String>, input: String) {
    // Keeps digits only, so pasting "1 024" gives "1024". The field can never hold a sign or a
    // decimal point.
    megabytes.value = input.filter { it.isDigit() }
}

/** Contenu de la carte du formulaire de quota : usage, saisie de la limite, erreur et actions. */
@Composable
internal fun ColumnScope.QuotaFormContent(
    account: ServerAccount,
    megabytes: MutableState<String>,
    model: AdminModel,
    value: Long?,
) {
    // A column inside the card that stacks the usage line, the field, the error and the actions.
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        // Shows current usage so the admin can judge the new limit.
        Text(
            text = "Utilisé : ${formatBytes(account.storage_used_bytes)}.",
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
        )
        // The limit field, whose input is filtered to digits.
        TeddField(
            label = "Limite de stockage, en Mo",
            value = megabytes.value,
            onValueChange = { onMegabytesChange(megabytes, it) },
        )
        // Shows the model's error, if any.
        FormError(model.formError)
        // The save and cancel buttons.
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
            // Enabled only while idle and with a parsed value. The value is in Mo as typed, and
            // the conversion to the stored unit is left to setQuota.
            TeddButton(
                text = "Enregistrer",
                onClick = { value?.let { model.setQuota(account, it) } },
                kind = TeddButtonKind.Primary,
                enabled = !model.busy && value != null,
            )
            // Cancel closes the form by clearing quotaOf. The next opening restores the field from
            // the account's limit.
            TeddButton(
                text = "Annuler",
                onClick = { model.quotaOf = null },
                kind = TeddButtonKind.Ghost,
            )
        }
    }
}
