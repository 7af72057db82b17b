package org.dortador.project.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.dortador.project.server.LocalServerSession
import org.dortador.project.sync.SyncUiState
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.settings.LocalSyncBindings
import org.dortador.project.ui.settings.SettingsScreen
import org.dortador.project.ui.teddClickable

/**
 * Draws one weighted tab per entry of BOTTOM_NAV_SECTIONS, then a trailing Plus tab. A section
 * outside `enabled` still shows but ignores taps. Weights add up as 1 per section plus 0.8: with
 * four sections the total is 4.8, so Plus gets about 17% of the width and each other tab about
 * 21%.
 */
@Composable
fun TeddBottomNav(
    current: Section,
    onNavigate: (Section) -> Unit,
    enabled: Set<Section> = Section.entries.toSet(),
    modifier: Modifier = Modifier,
) {
    val active = current
    // Held with remember, not rememberSaveable, so a configuration change closes both the sheet
    // and the Settings modal.
    var moreOpen by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }
    // Sections listed in the "Plus" sheet. When the current page belongs
    // to this set, the Plus tab switches to its active state so the user
    // remembers where they are — even after the sheet closes.
    val session = LocalServerSession.current
    val isSupra = session?.isSupra ?: false
    // Must list the same sections as TeddMoreSheet builds. If the lists drift, the Plus tab
    // highlight stops matching what the sheet offers.
    val plusBehindSections = listOfNotNull(
        Section.Today,
        Section.Relations,
        Section.Portfolio,
        Section.MindMaps,
        Section.Vault,
        Section.Card,
        Section.Backup,
        if (isSupra) Section.Admin else null,
    )
    // Hide the bottom bar while the IME is shown, so screens using
    // imePadding reflow up to the keyboard without extra bottom chrome.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Any non-zero IME inset counts as open. The Row is then not composed at all, so the 72 dp it
    // takes disappears from the layout.
    val isKeyboardOpen = imeBottom > 0
    if (!isKeyboardOpen) Row(
        modifier = modifier
            .fillMaxWidth()
            // Compact 72 dp bottom chrome, still tall enough for
            // comfortable tap targets.
            .height(72.dp)
            .background(TeddTokens.surface)
            // Hairline in the `line` token to delimit the nav from the
            // content above.
            .border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp))
            // Tight horizontal padding so all tabs fit on narrow screens.
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The highlight compares against active.navHome, but the tap check compares against active
        // itself. Tapping the highlighted tab while on one of its sub-pages therefore still
        // navigates back to that tab's section.
        BOTTOM_NAV_SECTIONS.forEach { section ->
            BottomNavItem(
                modifier = Modifier.weight(1f),
                icon = section.icon,
                label = section.label,
                isActive = section == active.navHome,
                isEnabled = section in enabled,
                onClick = { if (section != active) onNavigate(section) },
            )
        }
        // Trailing tab — opens the "Plus" bottom sheet listing the
        // remaining sections (plus Admin for supra).
        //
        // The Plus tab takes a slightly narrower weight (0.8× the others)
        // so the nav sections get a touch more breathing room.
        BottomNavItem(
            modifier = Modifier.weight(0.8f),
            icon = "more",
            label = "Plus",
            // Active when the user is currently on any "behind the More"
            // section OR when the bottom sheet itself is open — either way
            // the tab gives a visual cue tied to the user's current
            // location.
            isActive = active in plusBehindSections || moreOpen,
            isEnabled = true,
            onClick = { moreOpen = true },
        )
    }

    // Full-width dialog so the dimmed backdrop covers the whole window. Back press reaches
    // onDismissRequest, while a backdrop tap reaches the Box's clickable.
    if (moreOpen) Dialog(
        onDismissRequest = { moreOpen = false },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Sheet anchored at the bottom; tap outside closes.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.32f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { moreOpen = false },
                ),
            contentAlignment = androidx.compose.ui.Alignment.BottomCenter,
        ) {
            // The sheet closes before navigating. Picking the current section only closes it.
            TeddMoreSheet(
                active = active,
                onNavigate = { section ->
                    moreOpen = false
                    if (section != active) onNavigate(section)
                },
                onOpenSettings = {
                    moreOpen = false
                    settingsOpen = true
                },
            )
        }
    }

    // Settings modal — overlays the whole app and is opened from the More
    // sheet. The backup and portfolio callbacks close the modal and
    // navigate to Section.Backup / Section.Portfolio.
    if (settingsOpen) Dialog(
        onDismissRequest = { settingsOpen = false },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val syncBindings = LocalSyncBindings.current
        // Without sync bindings, syncState stays null and both sync callbacks below are passed as
        // null.
        val syncState by (syncBindings?.state?.collectAsState() ?: remember {
            mutableStateOf<SyncUiState?>(null)
        })
        // Unlike the sheet, onBackup and onPortfolio call onNavigate even when that section is
        // already active.
        SettingsScreen(
            onDismiss = { settingsOpen = false },
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
            onBackup = {
                settingsOpen = false
                onNavigate(Section.Backup)
            },
            onOpenPortfolio = {
                settingsOpen = false
                onNavigate(Section.Portfolio)
            },
            syncState = syncState,
            onSyncToggle = syncBindings?.let { bindings -> { on: Boolean -> bindings.onToggle(on) } },
            onSyncNow = syncBindings?.let { bindings -> { bindings.onSyncNow() } },
        )
    }
}

/**
 * Bottom sheet revealed by the Plus tab. Lists the secondary sections and
 * a Settings entry.
 *
 * For supra accounts, Admin is included in the list.
 */
@Composable
fun TeddMoreSheet(
    active: Section,
    onNavigate: (Section) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Must match plusBehindSections in TeddBottomNav, including the supra-only Admin entry.
    val session = LocalServerSession.current
    val isSupra = session?.isSupra ?: false
    val sections = listOfNotNull(
        Section.Today,
        Section.Relations,
        Section.Portfolio,
        Section.MindMaps,
        Section.Vault,
        Section.Card,
        Section.Backup,
        if (isSupra) Section.Admin else null,
    )
    // navigationBarsPadding comes after background and border, so the rounded surface reaches the
    // screen bottom while the rows stay above the navigation bar.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(TeddTokens.surfaceOverlay, RoundedCornerShape(topStart = TeddTokens.rLg, topEnd = TeddTokens.rLg))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(topStart = TeddTokens.rLg, topEnd = TeddTokens.rLg))
            .clickable(                                  // swallows taps so backdrop tap doesn't fall through
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            )
            .navigationBarsPadding()
            .padding(TeddSpace.s3),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            "PLUS",
            style = TeddType.overline,
            color = TeddTokens.inkMuted,
            modifier = Modifier.padding(start = TeddSpace.s3, top = TeddSpace.s2, bottom = TeddSpace.s2),
        )
        sections.forEach { section ->
            // Backup also covers sync, so it gets a longer label:
            // "Sauvegarde et synchro".
            val displayLabel = if (section == Section.Backup) "Sauvegarde et synchro" else section.label
            // The current row is marked by exact equality with active, not by navHome as the
            // bottom tabs are.
            MoreRow(
                labelIcon = section.icon,
                label = displayLabel,
                accent = getModuleColor(section),
                current = section == active,
                onClick = { onNavigate(section) },
            )
        }
        // Quick access to the global Settings modal.
        MoreRow(
            labelIcon = "settings",
            label = "Réglages",
            accent = TeddTokens.inkMuted,
            current = false,
            onClick = onOpenSettings,
        )
    }
}

/**
 * One 48 dp sheet row with an accent-tinted icon, a label filling the remaining width, and a
 * trailing chevron.
 */
@Composable
private fun MoreRow(
    labelIcon: String,
    label: String,
    accent: Color,
    current: Boolean,
    onClick: () -> Unit,
) {
    // teddClickable comes before height and padding, so the whole 48 dp row, side padding
    // included, is the tap target. A current row is filled with surfaceSunken.
    val rowModifier = Modifier
        .fillMaxWidth()
        .teddClickable(
            onClick = onClick,
            fill = if (current) TeddTokens.surfaceSunken else Color.Transparent,
        )
        .height(48.dp)
        .padding(horizontal = TeddSpace.s3)
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        TeddIcon(name = labelIcon, size = 20.dp, tint = accent)
        Text(
            label,
            style = TeddType.label.copy(fontSize = 15.sp),
            color = TeddTokens.ink,
            modifier = Modifier.weight(1f),
        )
        TeddIcon(name = "chevron-right", size = 16.dp, tint = TeddTokens.inkSubtle)
    }
}

/**
 * No ripple (indication = null), so the lime pill is the only active cue. When isEnabled is false
 * the clickable is off and taps do nothing.
 */
@Composable
private fun BottomNavItem(
    modifier: Modifier,
    icon: String,
    label: String,
    isActive: Boolean,
    isEnabled: Boolean,
    onClick: () -> Unit,
) {
    // Padding follows clickable, so the 6 dp above and below stay tappable.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = isEnabled,
                onClick = onClick,
            )
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Icon is wrapped in a fixed 36 × 26 dp slot so active and inactive
        // items share the same footprint; only the active one gets the pill
        // background, so items line up and margins stay symmetric.
        Box(
            modifier = Modifier
                .size(width = 36.dp, height = 26.dp)
                .clip(RoundedCornerShape(TeddTokens.rMd))
                .then(
                    if (isActive) Modifier.background(TeddTokens.limeSoft, RoundedCornerShape(TeddTokens.rMd))
                    else Modifier
                ),
            contentAlignment = Alignment.Center,
        ) {
            TeddIcon(
                name = icon,
                size = 18.dp,
                tint = when {
                    // Active is checked before disabled, so an active section outside `enabled` is
                    // still drawn lime.
                    isActive -> TeddTokens.limeStrong
                    !isEnabled -> TeddTokens.inkSubtle
                    else -> TeddTokens.inkMuted
                },
                strokeWidth = if (isActive) 2.dp else 1.7.dp,
            )
        }
        // At 10 sp and maxLines = 1, a long label is cut off rather than wrapping, which would
        // grow the item inside the fixed 72 dp bar.
        Text(
            text = label,
            fontSize = 10.sp,
            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Medium,
            color = when {
                // Active: a darker green ink (`limeStrong`) so the label
                // reads well next to the lime-tinted pill.
                isActive -> TeddTokens.limeStrong
                // Same order as the icon tint, so the icon and label always share a color.
                !isEnabled -> TeddTokens.inkSubtle
                else -> TeddTokens.inkMuted
            },
            maxLines = 1,
        )
    }
}
