package org.dortador.project.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.server.LocalServerSession
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.LocalTeddColors
import org.dortador.project.ui.PaneSpec
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddKbd
import org.dortador.project.ui.TeddLogo
import org.dortador.project.ui.TeddSidePane
import org.dortador.project.ui.TeddSize
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.LocalWindowClass
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.settings.LocalOpenSettings
import org.dortador.project.ui.teddCardShadow
import org.dortador.project.ui.teddClickable

/**
 * Entries keep declaration order in values() and ordinal, so moving an entry changes any iteration
 * order over sections.
 */
enum class Section(val icon: String, val label: String) {
    Wall("quote", "Mur"),
    Today("today", "Aujourd'hui"),
    Focus("focus", "Focus"),
    Relations("users", "Relations"),
    Portfolio("portfolio", "Portfolio"),
    Objectives("goals", "Objectifs"),
    Habits("habits", "Habitudes"),
    Finance("finance", "Finance"),
    Notes("notes", "Notes"),
    MindMaps("mindmap", "Cartes heuristiques"),
    Vault("lock", "Trousseau"),
    Card("idcard", "Carte de visite"),
    Projects("grid", "Projets"),
    Skills("trend", "Compétences"),
    Admin("globe", "Back-office"),
    Backup("settings", "Sync");

    /// Home section this one rolls up to: Projects and Skills belong under
    /// Objectives, every other Section is its own home.
    val navHome: Section
        get() = if (this == Projects || this == Skills) Objectives else this
}

/** Entrées de la navigation latérale, dans l'ordre d'affichage. */
val NAV_SECTIONS: List<Section> = listOf(
    Section.Wall,
    Section.Today,
    Section.Focus,
    Section.Relations,
    Section.Portfolio,
    Section.Objectives,
    Section.Notes,
    Section.MindMaps,
    Section.Habits,
    Section.Finance,
    Section.Vault,
    Section.Card,
)

/**
 * Les entrées de navigation basse : Mur, Focus, Objectifs, Notes, Habitudes et Finances.
 * Aujourd'hui, Relations, Portfolio, Cartes mentales, Coffre et Carte n'y figurent pas.
 */
val BOTTOM_NAV_SECTIONS: List<Section> =
    NAV_SECTIONS.filter { it != Section.Today && it != Section.Relations && it != Section.Portfolio && it != Section.MindMaps && it != Section.Vault && it != Section.Card }

// Ouvre la palette de commandes ; null quand aucune n'est fournie.
val LocalOpenCommandPalette =
    androidx.compose.runtime.staticCompositionLocalOf<(() -> Unit)?> { null }

// Panneau redimensionnable de la sidebar en fenêtre large, géré par `TeddSidePane`.
private val NAV_PANE =
    PaneSpec("nav", TeddSize.sidebar, 200.dp, 320.dp, 64.dp, 150.dp)

/**
 * Initiales de l'avatar, calculées depuis le nom d'usage :
 * deux initiales si le nom en compte au moins deux (prénom + nom), une si un seul mot,
 * « ? » si vide ou en blanc.
 */
internal fun userInitials(name: String): String {
    // Trimming first keeps a leading space from producing an empty first part, and the filter
    // drops the lone empty string that splitting "" returns. Example: "  jean  paul dupont " gives
    // ["jean", "paul", "dupont"], so "JP"; any words after the second are ignored.
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    return when {
        parts.isEmpty() -> "?"
        // A part is never blank here, so take(1) always yields one character. Kotlin's uppercase()
        // does not depend on the device locale.
        parts.size == 1 -> parts[0].take(1).uppercase()
        else -> (parts[0].take(1) + parts[1].take(1)).uppercase()
    }
}

/** La couleur du module d'un écran. Les pages imbriquées prennent la couleur de leur module
 *  parent ; Coffre, Carte et Sauvegarde restent en encre atténuée. */
internal val Section.moduleColor: Color
    /**
     * The getter only reads a composition local, which is what allows it to be marked read-only
     * composable.
     */
    @Composable @ReadOnlyComposable
    get() {
        val c = LocalTeddColors.current
        // This `when` is used as a value, so it must cover every Section. A new entry won't
        // compile until it gets a colour here, nested pages included.
        return when (this) {
            Section.Wall -> c.modInbox
            Section.Today -> c.modToday
            Section.Focus -> c.modFocus
            Section.Relations -> c.laterite
            Section.Portfolio -> c.modPortfolio
            Section.Objectives, Section.Projects, Section.Skills -> c.modGoals
            Section.Notes, Section.MindMaps -> c.modNotes
            Section.Habits -> c.modHabits
            Section.Finance -> c.modFinance
            Section.Admin -> c.laterite
            Section.Vault, Section.Card, Section.Backup -> c.inkMuted
        }
    }

/** [moduleColor] of [section], for callers outside this file. */
@Composable @ReadOnlyComposable
@JvmName("moduleColorOf")
fun getModuleColor(section: Section): Color = section.moduleColor

@Composable
fun TeddNavRail(
    current: Section,
    onNavigate: (Section) -> Unit,
    onOpenSettings: (() -> Unit)? = null,
    enabled: Set<Section> = Section.entries.toSet(),
    onSettings: (() -> Unit)? = null,
) {
    val active = current
    // Without an explicit action, settings opens through the nearest settings drawer.
    val onSettingsClick = onOpenSettings ?: onSettings ?: LocalOpenSettings.current ?: {}
    // Only an expanded window gets the resizable pane. Its collapsed body receives the pane's
    // expand action, which becomes the "Agrandir" item.
    if (LocalWindowClass.current == WindowClass.Expanded) {
        // Repliée, la sidebar reçoit l'action d'agrandissement, montrée dans son pied.
        TeddSidePane(
            spec = NAV_PANE,
            title = "la navigation",
            contentPadding = PaddingValues(0.dp),
            collapsedContent = { expand -> NavRailBody(active, onNavigate, onSettingsClick, enabled, wide = false, onExpand = expand) },
            content = { NavRailBody(active, onNavigate, onSettingsClick, enabled, wide = true, onExpand = null) },
        )
    } else {
        // Fenêtre compacte ou moyenne : barre d'icônes fixe de 64 dp.
        Box(
            Modifier.width(64.dp).fillMaxHeight(),
            contentAlignment = Alignment.TopStart,
        ) {
            // onExpand stays null, so the fixed compact bar never shows "Agrandir".
            NavRailBody(active, onNavigate, onSettingsClick, enabled, wide = false)
        }
    }
}

@Composable
private fun NavRailBody(
    active: Section,
    onNavigate: (Section) -> Unit,
    onSettingsClick: () -> Unit,
    enabled: Set<Section>,
    wide: Boolean,
    onExpand: (() -> Unit)? = null,
) {
    // Marque et recherche en tête, entrées de navigation, puis réglages et profil en pied.
    Column(
        Modifier.fillMaxSize().background(TeddTokens.surfaceSunken).padding(horizontal = TeddSpace.s3, vertical = TeddSpace.s4),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
        horizontalAlignment = if (wide) Alignment.Start else Alignment.CenterHorizontally,
    ) {
        TeddBrand(wide)
        // When no palette is provided, the search field is left out instead of showing an inert
        // field.
        val openPalette = LocalOpenCommandPalette.current
        // La recherche n'apparaît que dépliée, et seulement si une palette est fournie.
        if (wide && openPalette != null) SidebarSearch(openPalette)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // A click on the highlighted entry does nothing, even from a nested page whose navHome
            // is that entry.
            NAV_SECTIONS.forEach { section ->
                TeddNavItem(
                    label = section.label,
                    icon = section.icon,
                    iconColor = section.moduleColor,
                    // Une page imbriquée surligne l'entrée de son écran d'accueil (`navHome`).
                    active = section == active.navHome,
                    enabled = section in enabled,
                    onClick = { if (section != active.navHome) onNavigate(section) },
                    wide = wide,
                )
            }
            // L'entrée Administration n'apparaît que pour une session serveur supra.
            val server = LocalServerSession.current
            // The session may be null, so comparing with true hides Admin when there is no
            // session. Admin is not in NAV_SECTIONS and is not checked against `enabled`, so it is
            // always clickable when shown.
            if (server?.isSupra == true) {
                TeddNavItem(Section.Admin.label, Section.Admin.icon, Section.Admin.moduleColor, active == Section.Admin, { if (active != Section.Admin) onNavigate(Section.Admin) }, wide = wide)
            }
        }
        // The weighted spacer pushes settings and profile to the bottom. This relies on the outer
        // Column filling the height.
        Spacer(Modifier.weight(1f))
        // Repliée dans le panneau, la sidebar propose de s'agrandir.
        if (onExpand != null) {
            // This item is always icon-only and never active, since it only appears while the
            // sidebar is collapsed.
            TeddNavItem("Agrandir", "chevron-right", TeddTokens.inkMuted, false, onExpand, wide = false)
        }
        // Settings is never shown as active, because it is not a Section.
        TeddNavItem("Réglages", "settings", TeddTokens.inkMuted, false, onSettingsClick, wide = wide)
        SidebarProfile(wide, onSettingsClick)
    }
}

// Logo et nom de l'app ; le nom n'apparaît que dépliée.
@Composable
private fun TeddBrand(wide: Boolean) {
    Row(
        Modifier.height(36.dp).padding(horizontal = if (wide) 8.dp else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddLogo(26.dp)
        // When collapsed, only the 26 dp logo stays, which keeps the brand within the 64 dp bar.
        if (wide) {
            androidx.compose.material3.Text(
                text = "dortaDor",
                color = TeddTokens.ink,
                style = TeddType.title2.copy(fontWeight = FontWeight(700), fontSize = 22.sp, letterSpacing = (-0.9).sp),
            )
        }
    }
}

// Fausse zone de saisie qui ouvre la palette de commandes (Ctrl K).
@Composable
private fun SidebarSearch(onClick: () -> Unit) {
    // The same shape is used for the click fill and the border, so the outline follows the rounded
    // background.
    val shape = RoundedCornerShape(TeddTokens.rSm)
    Row(
        Modifier.fillMaxWidth()
            .teddClickable(onClick = onClick, shape = shape, fill = TeddTokens.surface, hover = TeddTokens.surface)
            .border(1.dp, TeddTokens.line, shape)
            .height(36.dp).padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon("search", size = 16.dp, tint = TeddTokens.inkSubtle)
        androidx.compose.material3.Text(
            "Rechercher",
            Modifier.weight(1f),
            color = TeddTokens.inkSubtle,
            style = TeddType.label.copy(fontWeight = FontWeight(400)),
        )
        // This only displays the shortcut. The key binding is not handled here.
        TeddKbd("Ctrl K")
    }
}

// Entrée de navigation. L'actif se distingue par une ombre douce et un fond surface.
// `wide` affiche le libellé et le compteur ; sinon l'icône seule dans un carré de 40 dp.
// `count` affiche un badge numérique quand il est positif.
@Composable
fun TeddNavItem(
    label: String,
    icon: String,
    iconColor: Color,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    wide: Boolean = true,
    count: Int? = null,
) {
    // The same shape is passed for the shadow and the click fill, so their corners line up.
    val shape = RoundedCornerShape(TeddTokens.rSm)
    // The size is set before the shadow and the click area, so both cover the whole row, or the
    // whole 40 dp square when narrow. The shadow comes before the clickable fill, so it is drawn
    // under the surface background.
    Row(
        modifier
            .then(if (wide) Modifier.fillMaxWidth() else Modifier.size(40.dp))
            .then(if (active) Modifier.teddCardShadow(shape) else Modifier)
            .teddClickable(
                enabled = enabled,
                onClick = onClick,
                shape = shape,
                // Fond transparent hors actif ; survol en surface.
                fill = if (active) TeddTokens.surface else Color.Transparent,
                hover = TeddTokens.surface,
            )
            .height(if (wide) 36.dp else 40.dp).padding(horizontal = if (wide) 10.dp else 0.dp),
        horizontalArrangement = if (wide) Arrangement.spacedBy(10.dp) else Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon(icon, size = 18.dp, tint = iconColor)
        // When narrow, the label and badge are dropped, and the icon is centred by the Center
        // arrangement.
        if (wide) {
            androidx.compose.material3.Text(
                label,
                Modifier.weight(1f),
                color = if (active) TeddTokens.ink else TeddTokens.inkMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TeddType.label.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight(if (active) 540 else 400),
                ),
            )
            // A null, zero or negative count shows no badge, and the badge only exists in the wide
            // layout.
            if (count != null && count > 0) {
                androidx.compose.material3.Text(
                    count.toString(),
                    // Pastille lime seulement quand l'entrée est active.
                    Modifier
                        .then(
                            if (active) Modifier
                                .background(TeddTokens.lime, androidx.compose.foundation.shape.CircleShape)
                                .padding(horizontal = 6.dp, vertical = 1.dp)
                            else Modifier,
                        ),
                    color = if (active) TeddTokens.onLime else TeddTokens.inkMuted,
                    style = TeddType.monoSm.copy(fontSize = 11.sp),
                )
            }
        }
    }
}

// Pied de la sidebar : avatar aux initiales du nom d'usage (`LocalAppSettings`), nom et
// version. Le clic ouvre les réglages.
@Composable
private fun SidebarProfile(wide: Boolean, onClick: () -> Unit) {
    val userName = LocalAppSettings.current.userName
    Row(
        (if (wide) Modifier.fillMaxWidth() else Modifier)
            .teddClickable(onClick = onClick, hover = TeddTokens.surface)
            .padding(horizontal = if (wide) 8.dp else 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The colours are inverted, with an ink disc and background-coloured text, so the initials
        // stand out on the sunken sidebar.
        Box(Modifier.size(28.dp).background(TeddTokens.ink, androidx.compose.foundation.shape.CircleShape), contentAlignment = Alignment.Center) {
            // A blank name shows "?" in the avatar.
            androidx.compose.material3.Text(userInitials(userName), color = TeddTokens.bg, style = TeddType.caption.copy(fontWeight = FontWeight(600)))
        }
        if (wide) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A blank name falls back to "Profil". The avatar still shows "?" in that case.
                androidx.compose.material3.Text(userName.ifBlank { "Profil" }, color = TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, style = TeddType.label)
                androidx.compose.material3.Text(
                    "v3.26.0",
                    color = TeddTokens.inkMuted,
                    style = TeddType.monoSm.copy(fontSize = 11.sp),
                )
            }
        }
    }
}
