/*
 * Renders a tappable date field that shows an ISO day value and opens a calendar picker in a
 * dialog to change it. TeddDateField owns the open flag and the displayed text. TeddDatePickerCard
 * keeps its own viewed month and reports choices through onPick, which the field turns into
 * onValueChange calls, with an empty string for no date, before closing the dialog. Both share the
 * min/max bounds: the card turns them into one allowed predicate that gates the shortcut chips and
 * the day cells. Month titles, weekday initials, grid layout and day arithmetic all come from
 * TeddDates.
 */
package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale

/**
 * Champ date. Valeurs ISO `YYYY-MM-DD`. Un appui ouvre la [TeddDatePickerCard] dans un
 * `Dialog` centré.
 *
 * @param value `YYYY-MM-DD`, ou vide.
 * @param maxIso borne haute (la date ne peut pas la dépasser).
 * @param minIso borne basse (la date ne peut pas lui être antérieure).
 * @param clearable propose « Aucune » ; faux quand la valeur est requise.
 */
@Composable
fun TeddDateField(
    label: String?,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = "Aucune échéance",
    height: Dp = 44.dp,
    maxIso: String? = null,
    minIso: String? = null,
    clearable: Boolean = true,
    maxDate: String? = null,
    minDate: String? = null,
) {
    // maxDate and minDate stand for maxIso and minIso.
    val maxIso = maxIso ?: maxDate
    // As with maxIso on the line above, an explicit minIso takes precedence over its alias; these
    // local values shadow the parameters for the rest of the function.
    val minIso = minIso ?: minDate
    // Dialog visibility lives only in this composition; it is set by a tap on the row and cleared
    // by a pick, a dismiss request or the close button.
    var open by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(TeddTokens.RSm)
    // A non-empty value rejected by isValidIso is treated like an empty one: placeholder text,
    // muted icon, no relative hint and no clear button.
    val hasValue = TeddDates.isValidIso(value)

    Column(modifier = modifier) {
        if (label != null) {
            Text(
                label.uppercase(Locale.ROOT),
                modifier = Modifier.padding(start = 2.dp, bottom = 6.dp),
                color = TeddTokens.inkMuted,
                style = TeddType.overline,
            )
        }

        // The whole row opens the picker on tap, with no ripple since indication is null.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(shape)
                .background(TeddTokens.surfaceSunken, shape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { open = true }
                .padding(start = 12.dp, end = 6.dp),
        ) {
            TeddIcon(
                "calendar",
                size = 14.dp,
                color = if (hasValue) TeddTokens.limeStrong else TeddTokens.inkMuted,
                strokeWidth = 1.8.dp,
            )
            // If formatShort returns null for a valid value, the raw ISO text is shown instead;
            // weight(1f) lets this text take the room left by the icon, hint and clear button.
            Text(
                text = if (hasValue) TeddDates.formatShort(value, true) ?: value else (placeholder ?: ""),
                fontSize = 14.sp,
                color = if (hasValue) TeddTokens.ink else TeddTokens.inkSubtle,
                fontWeight = if (hasValue) FontWeight.Medium else FontWeight.Normal,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // Contexte relatif, sans redondance avec la date complète juste à côté.
            if (hasValue) {
                val rel = TeddDates.formatRelative(value)
                // The hint is compared with the one-argument formatShort, so it is hidden whenever
                // it would only repeat the short form of the date.
                if (rel != null && rel != TeddDates.formatShort(value)) {
                    Text(rel, fontSize = 11.sp, color = TeddTokens.inkMuted)
                }
            }
            // Hidden when clearable is false, so a required field can only be changed through the
            // picker, which also drops its "Aucune" chip in that case.
            if (hasValue && clearable) {
                TeddIconButton(
                    onClick = { onValueChange("") },
                    size = 28.dp,
                ) {
                    TeddIcon("x", size = 12.dp, color = TeddTokens.inkMuted)
                }
            }
        }
    }

    // The dialog is composed only while open, so the picker card and its viewed-month state are
    // created afresh at each opening.
    if (open) {
        // usePlatformDefaultWidth = false lets the card's fixed 320 dp width set the dialog's size
        // instead of the platform's default dialog width.
        Dialog(
            onDismissRequest = { open = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // An invalid value is passed as null so the card anchors on today instead of slicing
            // malformed text; a null pick is stored as an empty string, and any pick closes the
            // dialog.
            TeddDatePickerCard(
                value = if (hasValue) value else null,
                onPick = { picked -> onValueChange(picked ?: ""); open = false },
                onDismiss = { open = false },
                minIso = minIso,
                maxIso = maxIso,
                clearable = clearable,
            )
        }
    }
}

// ── Sélecteur calendaire ────────────────────────────────────────────────────

/**
 * Sélecteur calendaire : raccourcis de dates, navigation mois précédent/suivant et grille
 * du mois affiché.
 */
@Composable
fun TeddDatePickerCard(
    value: String?,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
    minIso: String? = null,
    maxIso: String? = null,
    clearable: Boolean = true,
) {
    // today serves as the anchor fallback, as the base of every shortcut and as the day drawn with
    // a ring in the grid.
    val today = TeddDates.todayIso
    // Mois affiché : celui de la valeur, ou celui d'aujourd'hui.
    val anchor = value ?: today
    // Year and month are read from fixed ISO positions, so anchor must be in YYYY-MM-DD form;
    // keying remember on anchor resets the viewed month whenever the value changes, dropping any
    // navigation done meanwhile.
    var viewYear by remember(anchor) {
        mutableStateOf(
            anchor.substring(0, 4).toInt(),
        )
    }
    var viewMonth by remember(anchor) {
        mutableStateOf(
            anchor.substring(5, 7).toInt(),
        )
    }

    // A null or unreadable bound yields null here, which the predicate below treats as no limit on
    // that side.
    val minD = TeddDates.daysFromIso(minIso)
    val maxD = TeddDates.daysFromIso(maxIso)
    // The predicate is rebuilt only when a bound's day count changes, and the same instance is
    // used by the chips and the grid cells.
    val allowed: (String) -> Boolean = remember(minD, maxD) {
        { iso: String ->
            val d = TeddDates.daysFromIso(iso)
            // Both bounds are inclusive, and a date that daysFromIso cannot read is never allowed;
            // with minD 100 and maxD 130, day 130 passes and day 131 does not.
            d != null && (minD == null || d >= minD) && (maxD == null || d <= maxD)
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .width(320.dp)
            .teddSurface(RoundedCornerShape(TeddTokens.RXl), 12.dp)
            .padding(18.dp),
    ) {
        // Raccourcis
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each shortcut date is computed from today and then goes through the same allowed
            // check, so a shortcut outside the bounds stays visible but cannot be tapped.
            QuickDateChip("Aujourd'hui", today, value, allowed, onPick)
            QuickDateChip("Dans 7 jours", TeddDates.addDays(today, 7), value, allowed, onPick)
            QuickDateChip("Fin du mois", TeddDates.endOfMonth(today), value, allowed, onPick)
            QuickDateChip("Fin d'année", TeddDates.endOfYear(today), value, allowed, onPick)
            // The clear chip skips the bounds check and sends null, which TeddDateField stores as
            // an empty string.
            if (clearable && value != null) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(TeddTokens.RFull))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { onPick(null) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                ) {
                    Text(
                        "Aucune",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = TeddTokens.danger,
                    )
                }
            }
        }

        // Navigation mois
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Going back from month 1 wraps to month 12 of the previous year, keeping viewMonth
            // within 1 to 12.
            TeddIconButton(
                onClick = {
                    if (viewMonth == 1) {
                        viewMonth = 12; viewYear -= 1
                    } else {
                        viewMonth -= 1
                    }
                },
                size = 30.dp,
            ) {
                TeddIcon("arrow-left", size = 13.dp, color = TeddTokens.ink)
            }
            // Only the first character of monthTitle's text is uppercased; the rest keeps its own
            // casing.
            Text(
                TeddDates.monthTitle(viewYear, viewMonth).replaceFirstChar { it.uppercase() },
                style = TeddType.heading,
                color = TeddTokens.ink,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
            )
            // Going forward from month 12 wraps to month 1 of the next year.
            TeddIconButton(
                onClick = {
                    if (viewMonth == 12) {
                        viewMonth = 1; viewYear += 1
                    } else {
                        viewMonth += 1
                    }
                },
                size = 30.dp,
            ) {
                TeddIcon("arrow-right", size = 13.dp, color = TeddTokens.ink)
            }
        }

        // En-têtes de colonnes
        Row(Modifier.fillMaxWidth()) {
            TeddDates.weekdayInitials.forEach { d ->
                Text(
                    d,
                    modifier = Modifier.weight(1f),
                    color = TeddTokens.inkSubtle,
                    textAlign = TextAlign.Center,
                    style = TeddType.overline,
                )
            }
        }

        // Grille
        val cells = remember(viewYear, viewMonth) { TeddDates.monthGrid(viewYear, viewMonth) }
        // cells, remembered per viewed month, holds one entry per grid slot, with null for slots
        // outside the month; it is cut into rows of seven below.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            cells.chunked(7).forEach { week ->
                // Une semaine entièrement vide n'est pas affichée.
                if (!week.all { it == null }) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        week.forEach { iso ->
                            Box(
                                modifier = Modifier.weight(1f).aspectRatio(1f),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Null slots keep an empty square box so real days stay aligned
                                // under their weekday column.
                                if (iso != null) {
                                    val selected = iso == value
                                    val isToday = iso == today
                                    // Out-of-range days are still drawn, in grey, but their click
                                    // is disabled.
                                    val enabled = allowed(iso)
                                    Box(
                                        modifier = Modifier
                                            .size(34.dp)
                                            .clip(CircleShape)
                                            .then(
                                                when {
                                                    // The selected fill takes precedence over the today
                                                    // ring, so a selected today shows only the fill.
                                                    selected -> Modifier.background(TeddTokens.limeStrong, CircleShape)
                                                    isToday -> Modifier
                                                        .border(1.5.dp, TeddTokens.limeStrong, CircleShape)
                                                    else -> Modifier
                                                },
                                            )
                                            .clickable(
                                                interactionSource = remember { MutableInteractionSource() },
                                                indication = null,
                                                enabled = enabled,
                                            ) { onPick(iso) },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // The day number comes from the last two ISO characters
                                        // with leading zeros removed, so "07" shows as "7".
                                        Text(
                                            iso.substring(8, 10).trimStart('0'),
                                            fontSize = 13.sp,
                                            fontWeight = if (selected || isToday) FontWeight.SemiBold else FontWeight.Normal,
                                            color = when {
                                                // Colour precedence is selected, then disabled, then
                                                // today, so an out-of-range today shows grey text
                                                // inside its ring.
                                                selected -> TeddTokens.onAction
                                                !enabled -> TeddTokens.inkSubtle
                                                isToday -> TeddTokens.limeStrong
                                                else -> TeddTokens.ink
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(2.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Closing calls onDismiss without a pick, so the field's value is left unchanged.
            TeddButton("Fermer", onClick = onDismiss, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
        }
    }
}

/**
 * Shortcut chip for one fixed date: it is highlighted when that date equals the current value and
 * clickable only when allowed accepts it, in which case a tap sends that date to onPick.
 */
@Composable
private fun QuickDateChip(
    label: String,
    iso: String,
    current: String?,
    allowed: (String) -> Boolean,
    onPick: (String?) -> Unit,
) {
    val selected = iso == current
    val enabled = allowed(iso)
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(TeddTokens.RFull))
            .background(
                if (selected) TeddTokens.limeStrong else TeddTokens.surfaceSunken,
                RoundedCornerShape(TeddTokens.RFull),
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
            ) { onPick(iso) }
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        Text(
            label,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = when {
                selected -> TeddTokens.onAction
                !enabled -> TeddTokens.inkSubtle
                else -> TeddTokens.ink
            },
        )
    }
}
