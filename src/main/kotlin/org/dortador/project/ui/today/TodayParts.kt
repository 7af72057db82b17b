/*
 * Provides the building blocks of the Today and home screens. These are the headers, the
 * quick-capture row, a sync status strip, bordered cards, task rows, a money card, the
 * recommendation block, a three-number strip and the reaction feed. TodayQuickCapture shares
 * TodayModel with the caller: it reads and writes quickDraft, closes itself through quickOpen and
 * submits with submitQuick. The money helpers take Long amounts and render them with formatXof and
 * formatXofCompact, with spaces between thousands, a U+2212 minus and an " F" suffix. Most
 * tappable boxes here use clickable with a remembered MutableInteractionSource and indication =
 * null, so taps give no ripple or press highlight.
 */
package org.dortador.project.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Task
import org.dortador.project.core.CoreReaction
import org.dortador.project.ui.AppSettings
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddFitText
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.InkButton
import org.dortador.project.ui.InkGhostButton
import org.dortador.project.ui.TeddInkBlock
import org.dortador.project.ui.TeddLogo
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.backup.BackupGapLevel
import org.jetbrains.compose.resources.stringResource
import ralrotec.shared.generated.resources.Res
import ralrotec.shared.generated.resources.today_recommend_hint
import ralrotec.shared.generated.resources.today_start

@Composable
private fun PlusIcon() = TeddIcon("plus", size = 13.dp, color = TeddTokens.ink, strokeWidth = 2.4.dp)

@Composable
private fun PlayIcon() = TeddIcon("play", size = 13.dp, color = TeddTokens.ink, strokeWidth = 2.4.dp)

// Builds the short tagline for the Today screen from the number of open tasks.
fun todayTagline(openTasks: Int): String =
    if (openTasks > 0) "Tu as $openTasks tâche${if (openTasks > 1) "s" else ""} qui mérite${if (openTasks > 1) "nt" else ""} ton attention."
    else "Rien d'urgent — profite pour avancer sur le profond."

// Greeting header: date and time line, personalised greeting, tagline and the quick-capture button.
@Composable
fun TodayGreeting(openTasks: Int, onQuickCapture: () -> Unit, horizontalPadding: Dp) {
    // horizontalPadding is applied on both sides, with a fixed 30.dp top and no bottom padding.
    // The caller owns the spacing below the greeting.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = horizontalPadding, end = horizontalPadding, top = 30.dp, bottom = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes every width left over after the capture button, so the button
        // keeps its natural size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TeddIcon("home", size = 12.dp, tint = TeddTokens.inkMuted)
                Text(
                    "${shortFriendlyToday()} · ${fmtTime()}",
                    style = TeddType.overline,
                    color = TeddTokens.inkMuted,
                )
            }
            Spacer(Modifier.height(6.dp))
            // TeddFitText lets a long greeting shrink, down to no smaller than 24.sp, across at
            // most two lines.
            TeddFitText(
                greetingForUser(LocalAppSettings.current.userName),
                style = TeddType.displayLg,
                minFontSize = 24.sp,
                maxLines = 2,
            )
            Spacer(Modifier.height(4.dp))
            // The tagline's width is capped at 560.dp, which keeps its lines short on wide
            // screens.
            Text(
                todayTagline(openTasks),
                style = TeddType.body,
                color = TeddTokens.inkMuted,
                modifier = Modifier.widthIn(max = 560.dp),
            )
        }
        TeddButton(
            "Capture rapide",
            onClick = onQuickCapture,
            kind = TeddButtonKind.Secondary,
            size = TeddButtonSize.Md,
            leadingIcon = { TeddIcon("sparkle") },
        )
    }
}

@Composable
private fun TodayResetButton(onClick: () -> Unit) {
    TeddButton(
        "Ranger auto",
        onClick = onClick,
        icon = "folder",
        kind = TeddButtonKind.Secondary,
        size = TeddButtonSize.Sm,
    )
}

// Compact header for the Today screen: logo, date and greeting, quick-capture and settings buttons.
@Composable
fun TodayCompactHeader(onOpenSettings: () -> Unit, onQuickCapture: () -> Unit = {}) {
  // statusBarsPadding comes before the inner padding, so the row first clears the system status
  // bar and then adds its own 14.dp top gap.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .statusBarsPadding()
      .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    TeddLogo(28.dp)

    // The weighted text column absorbs any width shortage, so the logo and the two round buttons
    // keep their sizes while the greeting ellipsizes.
    Column(modifier = Modifier.weight(1f)) {
      Text(
        shortFriendlyToday().uppercase(),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        color = TeddTokens.inkMuted,
        letterSpacing = 0.6.sp,
      )
      Spacer(Modifier.height(2.dp))
      Text(
        greetingForUser(LocalAppSettings.current.userName),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(
          color = TeddTokens.ink,
          fontSize = 18.sp,
          fontWeight = FontWeight.Bold,
          letterSpacing = (-0.3).sp,
        ),
      )
    }

    // Each round button holds its own remembered interaction source, so it survives recomposition.
    // With indication null, a tap shows no visual feedback.
    val quickInteractionSource = remember { MutableInteractionSource() }
    // clip comes before clickable, so the touch area follows the circle, not the square bounds.
    Box(
      modifier = Modifier
        .size(36.dp)
        .clip(CircleShape)
        .background(TeddTokens.surfaceSunken, CircleShape)
        .clickable(
          interactionSource = quickInteractionSource,
          indication = null,
          onClick = onQuickCapture,
        ),
      contentAlignment = Alignment.Center,
    ) {
      TeddIcon("plus", size = 16.dp, tint = TeddTokens.inkMuted, strokeWidth = 2.2.dp)
    }

    // The settings button uses the same round-button pattern as the quick-capture one, with its
    // own interaction source.
    val settingsInteractionSource = remember { MutableInteractionSource() }
    Box(
      modifier = Modifier
        .size(36.dp)
        .clip(CircleShape)
        .background(TeddTokens.surfaceSunken, CircleShape)
        .clickable(
          interactionSource = settingsInteractionSource,
          indication = null,
          onClick = onOpenSettings,
        ),
      contentAlignment = Alignment.Center,
    ) {
      TeddIcon("settings", size = 16.dp, tint = TeddTokens.inkMuted, strokeWidth = 2.dp)
    }
  }
}

// Quick-capture row: a text field with an add button and a close link.
@Composable
fun TodayQuickCapture(model: TodayModel, horizontalPadding: Dp) {
    // The modifier order matters. The first padding sits outside the border and spaces the box
    // from the screen edges. Then clip, background and border share one rounded shape. The last
    // padding insets the content inside the border.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = horizontalPadding, end = horizontalPadding, top = 10.dp)
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon("plus", size = 14.dp, color = TeddTokens.limeStrong, strokeWidth = 2.2.dp)
        // The field is fully controlled by model.quickDraft: each keystroke writes the new text
        // back to the model, and the model's value is what is shown. The keyboard's Done action
        // calls model.submitQuick, as the button does.
        BasicTextField(
            value = model.quickDraft,
            onValueChange = { model.quickDraft = it },
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = TeddTokens.ink, fontSize = 13.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { model.submitQuick() }),
            singleLine = true,
            cursorBrush = SolidColor(TeddTokens.limeStrong),
            decorationBox = { inner ->
                if (model.quickDraft.isEmpty()) {
                    // The placeholder is drawn only while the draft is empty. inner() is still
                    // called after it, so the cursor and the typed text always render.
                    Text("Ajouter une tâche…", color = TeddTokens.dim, fontSize = 13.sp)
                }
                inner()
            },
        )
        // The button is enabled only when the trimmed draft is non-empty. A draft of only spaces,
        // such as "   ", leaves it disabled.
        TeddButton("Ajouter", onClick = model::submitQuick, kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm, enabled = model.quickDraft.trim().isNotEmpty())
        // "Fermer" only sets quickOpen to false. The caller reads that flag to drop this row, and
        // quickDraft is left as it was.
        GhostLink("Fermer", onClick = { model.quickOpen = false })
    }
}

// Sync status strip: an icon tinted by the gap level, the message and a link to the backup screen.
@Composable
fun GapStrip(level: BackupGapLevel, message: String, horizontalPadding: Dp, onOpenBackup: () -> Unit) {
    // Danger and Warning get their own tints. Any other level falls back to limeStrong.
    val color = when (level) {
        BackupGapLevel.Danger -> TeddTokens.danger
        BackupGapLevel.Warning -> TeddTokens.warning
        else -> TeddTokens.limeStrong
    }
    // The background fades from the level colour at 10% alpha to transparent, left to right. A
    // zero-radius border draws a plain rectangle around the strip.
    Row(
        Modifier.fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(color.copy(alpha = 0.10f), Color.Transparent)))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp))
            .padding(horizontal = horizontalPadding, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon("bell", size = 14.dp, tint = color, strokeWidth = 2.dp)
        // The weighted row holds the "Sync : " prefix and the message. The message wraps to two
        // lines at most, then ellipsizes, so the link at the end is never pushed off.
        Row(Modifier.weight(1f)) {
            Text(
                "Sync : ",
                color = color,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                message,
                color = TeddTokens.ink,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        GhostLink("Voir Sync →", onClick = onOpenBackup)
    }
}

/** Bordered card: header row (tinted icon box + label + optional count pill + optional CTA) above a body. */
@Composable
fun HomeCard(
    label: String,
    icon: String,
    accent: Color,
    count: String? = null,
    cta: (@Composable () -> Unit)? = null,
    body: @Composable () -> Unit,
) {
    // Clip, background and border use the same RMd rounded shape, so the fill and the outline stay
    // on the same corners.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.RMd))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RMd))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RMd)),
    ) {
        // The header row has its own zero-radius border, which draws a full rectangle around the
        // header and separates it from the body.
        Row(
            Modifier.fillMaxWidth()
                .border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon sits on a 24.dp square tinted with the accent at 10% alpha, while the glyph
            // uses the full accent colour.
            Box(
                Modifier.size(24.dp)
                    .clip(RoundedCornerShape(TeddTokens.RXs))
                    .background(accent.copy(alpha = 0.10f), RoundedCornerShape(TeddTokens.RXs)),
                contentAlignment = Alignment.Center,
            ) { TeddIcon(icon, size = 12.dp, tint = accent, strokeWidth = 2.dp) }
            Text(
                label,
                color = TeddTokens.ink,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The count pill appears only for a non-null count. An empty string still draws an
            // empty pill.
            if (count != null) {
                Box(
                    Modifier.clip(RoundedCornerShape(TeddTokens.RFull))
                        .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RFull))
                        .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RFull))
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                    contentAlignment = Alignment.TopStart,
                ) { Text(count, color = TeddTokens.inkMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium) }
            }
            // The weighted spacer pushes the optional CTA to the right end of the header.
            Spacer(Modifier.weight(1f))
            cta?.invoke()
        }
        Column(Modifier.padding(14.dp)) { body() }
    }
}

/**
 * A compact text link. Its interaction source is remembered inside the modifier chain, once per
 * call site, and there is no ripple on tap.
 */
@Composable
fun GhostLink(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(TeddTokens.RXs))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 3.dp),
    ) {
        Text(
            label, color = TeddTokens.limeStrong,
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun EmptyMini(icon: String, text: String) {
    // A centred icon above a one-line message, used as the empty state inside a HomeCard body.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TeddIcon(icon, size = 18.dp, tint = TeddTokens.inkSubtle)
        Text(text, color = TeddTokens.inkMuted, fontSize = 12.sp)
    }
}

// Draws one row for a task on the home screen: a toggle, the title,
// its source and estimate, and its due date.
@Composable
private fun HomeTaskRow(task: Task, onToggle: () -> Unit) {
    // task.source() provides both the label and the colour of the small pill under the title.
    val src = task.source()
    val srcColor = src.color
    val done = task.status == "done"
    val days = daysLeft(task.due_date)
    // Due-date colour: no date gives muted, a negative day count (past due) gives danger, 0 to 2
    // days gives warning, and anything later is muted again. For example, 2 days left is warning,
    // 3 days is muted and -1 is danger.
    val dueColor = when {
        days == null -> TeddTokens.inkMuted
        days < 0 -> TeddTokens.danger
        days <= 2 -> TeddTokens.warning
        else -> TeddTokens.inkMuted
    }
    // The interaction source is remembered for this row and used only by the checkbox. The rest of
    // the row is not clickable.
    val interaction = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Checkbox — gradient fill + check glyph when done, outline otherwise
        Box(
            Modifier
                .size(18.dp)
                .clip(RoundedCornerShape(TeddTokens.rXs))
                .then(
                    if (done) Modifier.background(
                        TeddTokens.signatureGradient,
                        RoundedCornerShape(TeddTokens.rXs),
                    )
                    else Modifier.border(
                        1.5.dp, TeddTokens.inkSubtle, RoundedCornerShape(TeddTokens.rXs),
                    )
                )
                .clickable(interactionSource = interaction, indication = null, onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            // The check glyph is drawn only when the task is done. The gradient fill and the
            // outline are chosen in the modifier above.
            if (done) TeddIcon("check", size = 11.dp, tint = TeddTokens.onAction, strokeWidth = 3.dp)
        }
        // Title + source pill + estimate
        Column(Modifier.weight(1f)) {
            // A done task's title is muted and struck through, and it stays on one ellipsized
            // line.
            Text(
                task.title,
                color = if (done) TeddTokens.inkMuted else TeddTokens.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textDecoration = if (done) TextDecoration.LineThrough else TextDecoration.None,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(srcColor.copy(alpha = 0.1f), RoundedCornerShape(3.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                ) {
                    Text(src.label, color = srcColor, fontSize = 8.5.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp)
                }
                // The estimate text appears only when estimated_minutes is non-null.
                task.estimated_minutes?.let {
                    Text("$it min", color = TeddTokens.inkMuted, fontSize = 10.5.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // Due at tail
        if (!task.due_date.isNullOrBlank()) {
            // The due text is composed only for a non-blank date. The isNullOrBlank check also
            // smart-casts due_date to non-null for fmtDueShort.
            Text(fmtDueShort(task.due_date), color = dueColor, fontSize = 11.sp,
                fontWeight = FontWeight.Medium)
        }
    }
}

// ─── top-level composables ──────────────────────────────────────────────────

// ── Card: MoneyCard ──────────────────────────────────────────────────────────

@Composable
public fun MoneyCard(
    courantName: String,
    courantBalance: Long,
    courantColorHex: String,
    income: Long,
    expense: Long,
    /** 30-day balance points (Long FCFA) */
    balance30: List<Long>,
    hideBalance: Boolean,
    onToggleHide: () -> Unit,
    onOpenFinance: () -> Unit,
) {
    // The account colour comes from parseTodayHex, which never fails: bad input falls back to a
    // fixed default colour.
    val courantColor = parseTodayHex(courantColorHex)
    // The 30-day change is the last point minus the first, ignoring the points between. For
    // example, [100_000, 98_000, 120_000] gives +20_000. With fewer than two points it is 0.
    val delta30 = if (balance30.size >= 2) balance30.last() - balance30.first() else 0L
    val deltaColor = if (delta30 >= 0L) TeddTokens.success else TeddTokens.danger
    // Zero counts as a rise: it gets "+" and the success colour. Only negative deltas use the
    // U+2212 minus and the danger colour.
    val deltaSign = if (delta30 >= 0L) "+" else "\u2212"
    // One masked string stands in for the balance and for both monthly figures whenever
    // hideBalance is on.
    val masked = "\u2022\u2022\u2022\u2022 F"

    // The card's label includes the current month's name, and its header action area holds the eye
    // toggle and the Finance link.
    HomeCard(
        label = "Argent — ${currentMonthName()}",
        icon = "wallet",
        accent = TeddTokens.limeStrong,
        cta = { MoneyCardActions(onToggleHide, onOpenFinance, hideBalance) },
    ) {
        // All the derived values are computed above and passed down, so the body only lays them
        // out.
        MoneyCardBody(courantColor, courantName, hideBalance, masked, courantBalance, balance30, deltaSign, delta30, deltaColor, income, expense)
    }
}

/** Header controls of [MoneyCard]: the eye toggle that hides the balance, then the link to Finance. */
@Composable
private fun MoneyCardActions(onToggleHide: () -> Unit, onOpenFinance: () -> Unit, hideBalance: Boolean) {
    // The eye box and the Finance link sit together in the HomeCard CTA slot, 2.dp apart.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        Box(
            Modifier
                .clip(RoundedCornerShape(TeddTokens.RXs))
                .clickable(remember { MutableInteractionSource() }, null, onClick = onToggleHide)
                .padding(horizontal = 6.dp, vertical = 3.dp),
        ) {
            // The icon shows the state being displayed: "eye-off" while the amounts are hidden.
            TeddIcon(if (hideBalance) "eye-off" else "eye", size = 14.dp, color = TeddTokens.InkMuted)
        }
        GhostLink("Finance →", onOpenFinance)
    }
}

/** Body of [MoneyCard]: the current account and its balance, the 30-day trend, then the month's income and expense. */
@Composable
private fun MoneyCardBody(
    courantColor: Color,
    courantName: String,
    hideBalance: Boolean,
    masked: String,
    courantBalance: Long,
    balance30: List<Long>,
    deltaSign: String,
    delta30: Long,
    deltaColor: Color,
    income: Long,
    expense: Long,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(courantColor))
            Text(courantName, color = TeddTokens.InkMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The full balance is formatted with spaced thousands, or the mask while hidden.
        Text(
            if (hideBalance) masked else formatXof(courantBalance),
            color = TeddTokens.Ink,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        // The trend is masked with the balance, since it reveals how the balance moved.
        if (!hideBalance) {
            // The delta is printed as its absolute value after the sign chosen above. For example,
            // -1_250_000 becomes "−1,2 M sur 30 j".
            Text(
                "$deltaSign${formatXofCompact(if (delta30 < 0) -delta30 else delta30)} sur 30 j",
                color = deltaColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            // The sparkline is tinted with the account colour, and it is hidden together with the
            // trend line.
            BalanceSparkline(balance30, accent = courantColor)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Income is formatted as is. Expense is negated first, so 98_350 shows as "−98 350 F".
            // Both are masked when the balance is hidden.
            MiniFinTile("Entrées", if (hideBalance) masked else formatXof(income), TeddTokens.success, Modifier.weight(1f))
            MiniFinTile("Sorties", if (hideBalance) masked else formatXof(-expense), TeddTokens.Danger, Modifier.weight(1f))
        }
    }
}

@Composable
private fun MiniFinTile(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The clip, background and border share one rounded shape, and the inner padding sits inside
    // the border.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(
            text = label.uppercase(),
            color = TeddTokens.inkMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.4.sp,
        )
        Spacer(Modifier.height(1.dp))
        Text(
            text = value,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ─── helpers ────────────────────────────────────────────────────────────────

fun parseTodayHex(hex: String): Color {
    // trimStart removes every leading '#', so "#FF8800" and "FF8800" parse the same way.
    val clean = hex.trimStart('#')
    // Any text that is not valid hex falls back to a fixed default RGB value, not an error.
    val rgb = clean.toLongOrNull(16) ?: 0x6366F1L
    // ORing with 0xFF000000 sets full alpha. For example, "FF8800" becomes 0xFFFF8800, an opaque
    // colour.
    return Color(0xFF000000L or rgb)
}

/**
 * The month is read from characters 5 and 6 of an ISO-style "YYYY-MM-..." string, which defaults
 * to TODAY_HOME_ISO.
 */
fun currentMonthName(iso: String = TODAY_HOME_ISO): String {
    // A non-numeric month is treated as 1. For example, "03" gives index 2.
    val mIdx = (iso.substring(5, 7).toIntOrNull() ?: 1) - 1
    // An index outside MONTH_NAMES_FR, for example from "13", gives an empty string, not an
    // exception.
    return MONTH_NAMES_FR.getOrNull(mIdx) ?: ""
}

/** Format a FCFA Long value in full: "32 542 234 F" or "−98 350 F" */
private fun formatXof(amount: Long): String {
    // The digits are grouped by reversing them, cutting them into threes and reversing back. For
    // example, 32542234 becomes "43224523", then "432 245 23", then "32 542 234 F".
    val abs = if (amount < 0) -amount else amount
    val s = abs.toString().reversed().chunked(3).joinToString(" ").reversed()
    // Negatives get the U+2212 minus sign before the grouped digits, not an ASCII hyphen.
    return if (amount < 0) "\u2212$s F" else "$s F"
}

/** Compact FCFA: "23,5 M" or "640 k" or "92 F" */
private fun formatXofCompact(amount: Long): String {
    val abs = if (amount < 0) -amount else amount
    return when {
        // For millions, the decimal is the tenths digit, truncated, not rounded. For example,
        // 23_500_000 gives "23,5 M", and 1_050_000 gives "1 M" because frac is 0.
        abs >= 1_000_000L -> {
            val whole = abs / 1_000_000
            val frac = (abs % 1_000_000) / 100_000
            if (frac == 0L) "$whole M" else "$whole,$frac M"
        }
        // Thousands are truncated to whole k, so 640_900 gives "640 k". Values below 1_000 print
        // in full with " F".
        abs >= 1_000L -> "${abs / 1_000} k"
        else -> "$abs F"
    }
}

// Shows the recommended task card, or an empty state when there is no recommendation.
@Composable
fun TodayRecommendation(
    reco: Recommendation?,
    onStart: () -> Unit,
    onAlternate: () -> Unit,
    modifier: Modifier = Modifier,
    /** When set, the eyebrow shows this label instead of the minutes and context
     *  from the recommendation. */
    coreLabel: String? = null,
) {
    // With no recommendation, a static "Rien d'urgent" block is drawn with no buttons. The early
    // return skips everything below.
    if (reco == null) {
        TeddInkBlock(
            modifier = modifier,
            eyebrow = "Rien d'urgent",
            title = "Rien ne t'attend aujourd'hui.",
            subtitle = "Profite pour avancer sur le profond, ou capture ce qui te vient.",
        )
        return
    }
    // The eyebrow uses coreLabel when one is given. Otherwise it shows the recommendation's
    // minutes and context, for example "Recommandé · 25 min · …".
    TeddInkBlock(
        modifier = modifier,
        eyebrow = if (coreLabel != null) "Recommandé · $coreLabel"
        else "Recommandé · " + reco.minutes + " min · " + reco.context,
        title = reco.task.title,
        subtitle = if (reco.task.due_date.isNullOrBlank()) null
        else "Échéance " + fmtDueShort(reco.task.due_date),
    ) {
        // The start and alternate actions are composed inside the ink block's content slot, under
        // its title and subtitle.
        TodayRecommendationContent(onStart, onAlternate)
    }
}

/**
 * The ColumnScope receiver lets this run directly in the block's column content, so the spacers
 * below stack vertically.
 */
@Composable
private fun ColumnScope.TodayRecommendationContent(onStart: () -> Unit, onAlternate: () -> Unit) {
    // The ink block's own buttons and text colour, which read on its dark fill.
    InkButton(
        text = stringResource(Res.string.today_start),
        onClick = onStart,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    InkGhostButton(
        text = "Une autre tâche →",
        onClick = onAlternate,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(10.dp))
    Text(
        stringResource(Res.string.today_recommend_hint),
        style = TeddType.caption,
        color = TeddTokens.bg.copy(alpha = 0.62f),
    )
}

/**
 * Three equal-width figures for focus minutes, crossings and the decision rate. A zero or null
 * value shows as a dash, and an optional review line appears below.
 */
@Composable
fun TodayThreeNumbers(
    focusMinutes: Int,
    crossings: Int,
    rationalRate: Int?,
    cardsDue: Int = 0,
    onReview: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            DayNumber("focus", if (focusMinutes > 0) "$focusMinutes min" else "—", Modifier.weight(1f))
            DayNumber("traversées", if (crossings > 0) "$crossings" else "—", Modifier.weight(1f))
            DayNumber("décisions", if (rationalRate != null) "$rationalRate %" else "—", Modifier.weight(1f))
        }
        // Lien discret vers la révision, affiché seulement si des cartes sont dues
        // et qu'une action de révision est fournie. Style ghost, pas de bouton plein.
        if (cardsDue > 0 && onReview != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The plural "s" is added only above one card. For example, 1 gives "1 carte à
                // réviser" and 3 gives "3 cartes à réviser".
                Text(
                    "$cardsDue carte${if (cardsDue > 1) "s" else ""} à réviser",
                    fontSize = 13.sp,
                    color = TeddTokens.inkMuted,
                )
                GhostLink("Réviser →", onReview)
            }
        }
    }
}

/** A large value stacked above its uppercase label. */
@Composable
private fun DayNumber(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = value,
            color = TeddTokens.ink,
            style = TeddType.numeral.copy(fontSize = 22.sp, lineHeight = 26.sp),
        )
        Text(
            text = label.uppercase(),
            color = TeddTokens.inkMuted,
            style = TeddType.overline,
        )
    }
}

// Reaction feed of the Today screen: a column with a heading and one row per
// reaction, each with an icon, a title, a message and a dismiss control.
@Composable
fun TodayReactionFeed(
    reactions: List<CoreReaction>,
    onDismiss: (CoreReaction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list renders nothing, not even the "FIL" heading.
    if (reactions.isEmpty()) return
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("FIL", color = TeddTokens.inkMuted, style = TeddType.overline)
        // One row per reaction, in list order. Each row reads only its own kind and message.
        for (r in reactions) {
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(TeddTokens.rLg))
                        .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rLg))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier =
                        Modifier.size(26.dp)
                            .clip(RoundedCornerShape(TeddTokens.rSm))
                            .background(TeddTokens.limeSoft, RoundedCornerShape(TeddTokens.rSm)),
                    contentAlignment = Alignment.Center,
                ) { TeddIcon(reactionIcon(r.kind), size = 12.dp, color = TeddTokens.limeStrong, stroke = 2.dp) }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        reactionTitle(r.kind),
                        color = TeddTokens.ink,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(r.message, color = TeddTokens.inkMuted, style = TeddType.bodyLg, fontSize = 14.sp)
                }
                // The dismiss control is the plus glyph rotated 45°, so it reads as a cross.
                // Tapping it calls onDismiss with that row's reaction.
                Box(
                    modifier =
                        Modifier.clip(RoundedCornerShape(TeddTokens.rSm))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { onDismiss(r) },
                            )
                            .padding(6.dp)
                            .rotate(45f),
                    contentAlignment = Alignment.TopStart,
                ) { TeddIcon("plus", size = 13.dp, color = TeddTokens.inkMuted, stroke = 2.dp) }
            }
        }
    }
}

/**
 * The checks are case-insensitive substring matches tried in order, and the first match wins. A
 * kind containing both "Socratic" and "Coherence" gets the Socratic title, and an unmatched kind
 * gets "Noyau".
 */
private fun reactionTitle(kind: String): String = when {
    kind.contains("Socratic", ignoreCase = true) -> "Tuteur socratique"
    kind.contains("Somatic", ignoreCase = true) -> "Pleine conscience"
    kind.contains("Coherence", ignoreCase = true) -> "Cohérence"
    kind.contains("Compassion", ignoreCase = true) || kind.contains("Growth", ignoreCase = true) -> "Sans pénalité"
    kind.contains("Explanation", ignoreCase = true) -> "Auto-explication"
    else -> "Noyau"
}

/**
 * Only three keywords have their own icon. Compassion, Growth, Explanation and any unmatched kind
 * all use "bell".
 */
private fun reactionIcon(kind: String): String = when {
    kind.contains("Socratic", ignoreCase = true) -> "spark"
    kind.contains("Somatic", ignoreCase = true) -> "heart"
    kind.contains("Coherence", ignoreCase = true) -> "wallet"
    else -> "bell"
}

@Composable
fun TasksCard(tasks: List<Task>, onToggle: (Task) -> Unit, onOpenPool: () -> Unit) {
    // The count pill always shows the list size, so an empty list shows "0" next to the empty
    // message.
    HomeCard(
        label = "Aujourd'hui",
        icon = "check",
        accent = TeddTokens.peach,
        count = tasks.size.toString(),
        cta = { GhostLink("Pool focus →", onOpenPool) },
    ) {
        if (tasks.isEmpty()) {
            EmptyMini("check", "Tout est validé pour aujourd'hui.")
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                // The toggle lambda is remembered per task, keyed on onToggle and the task.
                // HomeTaskRow gets the same lambda instance until either one changes.
                tasks.forEach { t ->
                    val toggle = remember(onToggle, t) { { onToggle(t) } }
                    HomeTaskRow(t, toggle)
                }
            }
        }
    }
}

/** Bordered "method" card. */
@Composable
fun MethodCard(
    title: String,
    desc: String,
    recommended: Boolean,
    trailing: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    body: (@Composable () -> Unit)? = null,
) {
    // The whole card shares one RLg rounded shape for clip, fill and border, with 18.dp padding
    // inside.
    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.RLg))
            .background(TeddTokens.surface,
                RoundedCornerShape(TeddTokens.RLg))
            .border(1.dp, TeddTokens.line,
                RoundedCornerShape(TeddTokens.RLg))
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = TeddTokens.ink, fontSize = 15.sp,
                fontWeight = FontWeight.Bold)
            // The pill is drawn only when recommended is true, right after the title.
            if (recommended) {
                Box(
                    Modifier.clip(RoundedCornerShape(TeddTokens.RFull))
                        .background(TeddTokens.accentSoft,
                            RoundedCornerShape(TeddTokens.RFull))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text("추천", color = TeddTokens.accentDeep, fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.weight(1f))
            // The weighted spacer pushes the optional trailing content to the right end of the
            // title row.
            trailing?.invoke()
        }
        Spacer(Modifier.height(6.dp))
        Text(desc, color = TeddTokens.inkMuted, fontSize = 13.sp, lineHeight = 19.sp)
        // The optional body is placed directly under the description, with no extra spacing added
        // here.
        body?.invoke()
    }
}
