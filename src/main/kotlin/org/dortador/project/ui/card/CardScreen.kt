package org.dortador.project.ui.card

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.dortador.project.card.BusinessCard
import org.dortador.project.card.QrCode
import org.dortador.project.card.TeddShare
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddFitText
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIcons
import org.dortador.project.ui.TeddScreenHeader
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.LocalWindowClass
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SettingsDrawerState
import org.dortador.project.ui.settings.rememberSettingsDrawer

/**
 * Business Card section with a native Settings drawer.
 */
@Composable
fun CardScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val settings = LocalAppSettings.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { TeddSnackbarState() }
    val drawer = rememberSettingsDrawer()

    val stored = remember(settings.bio) { BusinessCard.decode(settings.bio) }
    val draft = remember { mutableStateOf<BusinessCard?>(null) }
    val snapshot = draft.value
    // A draft that still equals stored does not count as unsaved, so Save and the banner logic
    // treat it as clean.
    val dirty = snapshot != null && snapshot != stored

    // "Newer data arrived while you had unsaved edits" banner.
    val newerArrived = remember { mutableStateOf(false) }

    // Seed once per CardScreen lifecycle:
    //  - if stored bio is empty, look for legacy prefs and import them;
    //  - if that's also empty, create a fresh draft.
    LaunchedEffect(Unit) {
        if (stored.isEmpty) {
            val legacy = BusinessCard.loadLegacy(repos.preferences)
            if (legacy.isEmpty) {
                draft.value = BusinessCard(settings.fullname)
            } else {
                // Legacy data goes into settings, not the draft; the bio change re-decodes stored
                // and re-runs the effect below.
                settings.applyBio(BusinessCard.encode(legacy))
            }
        }
    }

    // Silent-pull canonical state. When stored bio changes:
    //  - no draft  → adopt stored as the new draft;
    //  - has draft → leave it alone, show the banner.
    LaunchedEffect(stored) {
        // dirty is read from the composition where stored changed, so a draft equal to the new
        // stored value is dropped and current falls back to stored.
        if (!dirty) {
            // An empty stored card has nothing to adopt, so the fresh draft seeded above stays.
            if (!stored.isEmpty) draft.value = null
        } else {
            newerArrived.value = true
        }
    }

    // Null when there is no draft and the stored card is empty.
    val current = draft.value ?: stored.takeIf { !it.isEmpty }

    val update: (BusinessCard) -> Unit = remember {
        { next -> draft.value = next }
    }
    // Keyed on settings so applyBio targets the current instance; the state holders it touches are
    // remembered and stable.
    val save: () -> Unit = remember(settings) {
        {
            // Reads draft.value at call time, not the snapshot from the composition that built
            // this lambda.
            val snapshot = draft.value
            if (snapshot != null) {
                settings.applyBio(BusinessCard.encode(snapshot))
                draft.value = null
                // The saved draft supersedes whatever newer data prompted the banner.
                newerArrived.value = false
                snackbar.show(Messages.get(Key.SNACKBAR_SAVED))
            }
        }
    }
    val cancel: () -> Unit = remember {
        {
            draft.value = null
            newerArrived.value = false
        }
    }

    val body: @Composable (Modifier, Boolean) -> Unit = { m: Modifier, err: Boolean ->
        // The snackbar host fills the box, so it comes after the body and floats over it.
        Box(m) {
            CardBody(
                card = current,
                onUpdate = update,
                showErrors = err,
                onSave = save,
                onCancel = cancel,
                isDirty = dirty,
                onDismissNewer = { newerArrived.value = false },
                showNewerArrivedBanner = newerArrived.value,
                modifier = Modifier.fillMaxWidth(),
                snackbar = snackbar,
            )
            TeddSnackbarHost(state = snackbar, modifier = Modifier.fillMaxWidth().padding(12.dp))
        }
    }

    WithWindowClass(modifier.fillMaxSize()) { wc ->
        // The drawer state is owned by CardScreen so the drawer picks up
        // localisation + tracker changes live.
        // The layout draws the nav rail (or the bottom nav) and the backdrop around the body.
        CardScreenLayout(drawer, onNavigate, body, wc)
    }
}

// Lays out the card screen's content: a header, then either a stacked or a side-by-side
// arrangement of the card preview, the share actions and the form.
@Composable
private fun CardContent(
    card: BusinessCard,
    onChange: (BusinessCard) -> Unit,
    dirty: Boolean,
    newerArrived: Boolean,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    snackbar: TeddSnackbarState,
    compact: Boolean,
) {
    // Scroll comes before padding, so the padding sits inside the scrolled content and moves with
    // it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (compact) TeddSpace.S4 else TeddSpace.S8, vertical = if (compact) TeddSpace.S4 else TeddSpace.S6),
        verticalArrangement = Arrangement.spacedBy(if (compact) TeddSpace.S4 else TeddSpace.S6),
    ) {
        TeddScreenHeader(
            title = "Carte de visite",
            subtitle = "Montre-la, fais scanner le code, ou envoie-la. Modifie-la ci-dessous, puis enregistre.",
        )

        // One layer is remembered above the branch and handed to both the preview and the share
        // actions, so they share the same instance in either layout and it survives recomposition.
        val picture = rememberGraphicsLayer()

        if (compact) {
            // Compact: stack vertically. Preview → share actions → form.
            CardPreview(card, compact = true, picture = picture)
            ShareActions(card, snackbar, picture, Modifier.fillMaxWidth())
            CardForm(card, onChange, dirty, newerArrived, onSave, onCancel)
            // Adds S4 of room below the form, on top of the S4 gap and S4 bottom padding.
            Box(Modifier.height(TeddSpace.S4))
        } else {
            // Wide: preview + share on the left, form on the right.
            Row(
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.S6),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1 gives this column whatever width remains after the 400 dp form and the
                // S6 gap.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
                    horizontalAlignment = Alignment.Start,
                ) {
                    CardPreview(card, compact = false, picture = picture)
                    ShareActions(card, snackbar, picture)
                }
                CardForm(card, onChange, dirty, newerArrived, onSave, onCancel, Modifier.width(400.dp))
            }
        }
    }
}

@Composable
private fun CardPreview(
    card: BusinessCard,
    compact: Boolean,
    picture: GraphicsLayer,
) {
    // Encoding is redone only when the card changes. An empty card yields null, so neither layout
    // draws a QR code.
    val modules = remember(card) { if (card.isEmpty()) null else QrCode.encode(card.toVCard()) }
    TeddCard(
        modifier = Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            // Records the card with its margin over the backdrop into the layer, for the export.
            .cardPreviewDrawing(picture, TeddTokens.bg),
        padding = PaddingValues(TeddSpace.s6),
    ) {
        // Left-to-right is forced so the card keeps the same arrangement in right-to-left
        // locales, on screen and in the exported picture.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            cardPreviewContent(card, compact, modules, this@TeddCard)
        }
    }
}

@Composable
private fun ColumnScope.CardFront(
    card: BusinessCard,
    qr: Array<BooleanArray>?,
    ink: Color,
    qrSide: Dp = 128.dp,
) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        Text(
            text = card.name,
            style = TeddType.title1,
            color = ink,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (card.title.isNotBlank()) {
            Text(text = card.title, style = TeddType.body, color = ink, maxLines = 1)
        }
        if (card.organization.isNotBlank()) {
            Text(
                text = card.organization,
                style = TeddType.mono,
                color = ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    Spacer(Modifier.height(TeddSpace.s4))
    ContactLine(TeddIcons.MAIL, card.email)
    ContactLine(TeddIcons.PHONE, card.phone)
    ContactLine(TeddIcons.LINK, card.website)
    if (qr != null) {
        Spacer(Modifier.height(TeddSpace.s5))
        Row(verticalAlignment = Alignment.Bottom) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Scanne pour m'ajouter à tes contacts",
                    style = TeddType.caption,
                    color = ink,
                )
            }
            QrImage(qr, side = qrSide)
        }
    }
}

@Composable
private fun ContactLine(
    icon: String,
    value: String,
) {
    // Blank fields produce no row, so missing contact details take no space.
    if (value.isBlank()) return
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        TeddIcon(icon, size = 16.dp, tint = TeddTokens.inkMuted)
        Text(value.trim(), style = TeddType.body, color = TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun QrImage(
    modules: Array<BooleanArray>,
    side: Dp,
) {
    Canvas(
        modifier =
            Modifier
                .size(side)
                .background(Color.White, RoundedCornerShape(TeddTokens.rSm)),
    ) {
        val n = modules.size
        // Four blank modules of quiet zone sit on each side, so the grid spans n + 8 cells. For
        // example, n = 25 at 128.dp gives 33 cells of about 3.88.dp each, with the code starting
        // about 15.5.dp in.
        val cell = size.width / (n + 8)
        val origin = cell * 4
        // These colours are fixed rather than theme tokens, so the code is always dark on white.
        val dark = Color(0xFF111827)
        for (y in 0 until n) {
            for (x in 0 until n) {
                // Expects a square matrix indexed as [row][column].
                if (modules[y][x]) {
                    drawRect(dark, androidx.compose.ui.geometry.Offset(origin + x * cell, origin + y * cell), Size(cell, cell))
                }
            }
        }
    }
}

// ── Actions de partage ──────────────────────────────────────────────────

/**
 * Les actions de partage de la carte : image (si la plateforme sait la
 * partager), texte (si la plateforme sait le partager) et copie dans le
 * presse-papiers.
 */
@Composable
private fun ShareActions(
  card: BusinessCard,
  snackbar: TeddSnackbarState,
  picture: GraphicsLayer,
  modifier: Modifier = Modifier,
) {
  val clipboard = LocalClipboardManager.current
  val scope = rememberCoroutineScope()
  val shareText = TeddShare.shareText
  val shareImage = TeddShare.shareImage
  Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
    // Les boutons ne se partagent la largeur que lorsque le partage de texte existe.
    val each = if (shareText != null) Modifier.weight(1f) else Modifier
    // All three actions stay disabled while the card is empty.
    if (shareImage != null) {
      TeddButton(
          if (TeddShare.imageIsSaved) "Exporter l'image" else "Image",
          onClick = {
            scope.launch {
              // toImageBitmap suspends, hence the coroutine. The snackbar shows the platform's message.
              shareCardImage(shareImage, picture, snackbar)
            }
          },
          modifier = each,
          kind = TeddButtonKind.Primary,
          enabled = !card.isEmpty(),
          icon = "share",
      )
    }
    if (shareText != null) {
      TeddButton(
          "Texte",
          onClick = { shareText("Carte de visite", card.toShareText()) },
          modifier = each,
          enabled = !card.isEmpty(),
          icon = "send",
      )
    }
    // Copying is always offered. It becomes the primary action when image sharing is unavailable.
    TeddButton(
        if (shareText != null) "Copier" else "Copier le texte",
        onClick = {
          clipboard.setText(AnnotatedString(card.toShareText()))
          snackbar.show("Carte copiée")
        },
        modifier = each,
        kind = if (shareImage == null) TeddButtonKind.Primary else TeddButtonKind.Secondary,
        enabled = !card.isEmpty(),
        icon = "copy",
    )
  }
}

/** Mise en page de l'écran carte selon la classe de fenêtre. */
@Composable
private fun CardScreenLayout(
    drawer: SettingsDrawerState,
    onNavigate: (Section) -> Unit,
    body: @Composable (contentFiller: Modifier, compact: Boolean) -> Unit,
    wc: WindowClass,
) {
    when (wc) {
        WindowClass.Compact ->
            // Téléphone : colonne simple, nav en bas.
            Column(
                Modifier
                    .fillMaxSize()
                    .background(TeddTokens.bg)
                    .statusBarsPadding(),
            ) {
                // Weight 1 gives the body all height left after the nav, keeping the nav at the
                // bottom.
                body(Modifier.weight(1f).fillMaxWidth(), true)
                TeddBottomNav(Section.Card, onNavigate, modifier = Modifier.navigationBarsPadding())
            }

        else ->
            // Large : le contenu est placé dans l'hôte du tiroir des réglages.
            SettingsDrawerHost(drawer, onNavigate) {
                CardScreenRow(
                    onNavigate = onNavigate,
                    drawer = drawer,
                    body = body,
                )
            }
    }
}

/**
 * Enregistre le contenu dans [picture], entouré d'une marge de 16dp peinte de
 * [backdrop], puis dessine le contenu normalement.
 */
internal fun Modifier.cardPreviewDrawing(
    picture: GraphicsLayer,
    backdrop: Color,
): Modifier = drawWithContent {
    val fringePx = 16.dp.toPx()
    // The layer adds the margin on both sides: at density 2, 16dp is 32px, so 300×200 px of
    // content gives a 364×264 layer. Fractions are truncated.
    val w = (size.width + 2 * fringePx).toInt()
    val h = (size.height + 2 * fringePx).toInt()
    // La marge est peinte du fond opaque avant le contenu.
    picture.record(size = IntSize(w, h)) {
        // Fills the whole layer, margin included, before the content is drawn over it.
        drawRect(backdrop)
        // Décale le contenu de la marge.
        drawContext.transform.translate(fringePx, fringePx)
        try {
            this@drawWithContent.drawContent()
        } finally {
            // Undo the shift even if drawing throws, so the recording canvas is not left offset.
            drawContext.transform.translate(-fringePx, -fringePx)
        }
    }
    // Recording only fills the layer; this second pass is what puts the content on screen.
    drawContent()
}

/** Nom, titre et accroche de la carte dans l'aperçu. */
@Composable
private fun cardPreviewIdentity(card: BusinessCard) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
        // A name of only whitespace shows the fallback.
        val name = card.name.trim().ifEmpty { "Sans nom" }
        TeddFitText(
            text = name,
            style = TeddType.title1,
            minFontSize = 18.sp,
            maxLines = 2,
        )
        // The headline is shown as is whenever non-empty. The tagline needs a non-whitespace
        // character and is trimmed.
        if (card.headline.isNotEmpty()) {
            Text(card.headline, style = TeddType.bodyStrong, color = TeddTokens.inkMuted)
        }
        if (card.tagline.isNotBlank()) {
            Text(card.tagline.trim(), style = TeddType.body, color = TeddTokens.inkMuted)
        }
    }
}

// Contact lines of the card preview, one per field and one per extra link.
@Composable
private fun cardPreviewContacts(card: BusinessCard) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        // Lines always appear in this order: phone, email, website, location.
        ContactLine("phone", card.phone)
        ContactLine("mail", card.email)
        ContactLine("globe", card.website)
        ContactLine("pin", card.location)
        // Extra links follow the four fixed fields, in list order; an empty list adds no lines.
        card.linkList.forEach { ContactLine("link", it) }
    }
}

// QR code with its caption, or a notice when the card does not fit in a QR code.
@Composable
private fun cardPreviewCode(
    qr: Array<BooleanArray>?,
    side: Dp,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (qr != null) {
            QrImage(modules = qr, side = side)
            Text("Scanne pour m'ajouter à tes contacts", color = TeddTokens.inkSubtle, style = TeddType.caption)
        } else {
            // Pinning the width to the QR side makes the notice wrap within the space the code
            // would have taken, so the column does not widen to fit the sentence.
            Text(
                text = "La carte est trop longue pour un code QR. Raccourcis un champ.",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
                modifier = Modifier.width(side),
            )
        }
    }
}

// Content of the card preview: a prompt when the card is empty, otherwise the
// compact stacked layout or the wide side-by-side layout.
@Composable
private fun cardPreviewContent(
    card: BusinessCard,
    compact: Boolean,
    qr: Array<BooleanArray>?,
    teddCard: ColumnScope,
) {
    if (card.isEmpty) {
        Text("Ta carte est vide", style = TeddType.title2, color = TeddTokens.ink)
        Text(
            "Remplis au moins ton nom : la carte et son code QR apparaissent ici.",
            style = TeddType.body,
            color = TeddTokens.inkMuted,
            modifier = Modifier.padding(top = TeddSpace.s1),
        )
        // An empty card shows only this prompt and returns early, so the QR matrix is never drawn
        // for it.
        return
    }
    if (compact) {
        // Compact : texte au-dessus, QR centré en dessous.
        Column(
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s5),
            horizontalAlignment = Alignment.Start,
        ) {
            cardPreviewIdentity(card)
            // La bordure suit le thème : `TeddTokens.line`.
            Box(Modifier.fillMaxWidth().height(1.dp).background(TeddTokens.line))
            cardPreviewContacts(card)
            // The full-width box overrides the column's Start alignment so the code is centred
            // horizontally.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                cardPreviewCode(qr, 200.dp)
            }
        }
    } else {
        // Large : texte à gauche, QR à droite.
        Row(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s6),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column whatever width remains after the QR code and the
            // spacing, so long text wraps instead of pushing the code out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(TeddSpace.s5),
                horizontalAlignment = Alignment.Start,
            ) {
                cardPreviewIdentity(card)
                Box(Modifier.fillMaxWidth().height(1.dp).background(TeddTokens.line))
                cardPreviewContacts(card)
            }
            // The code sits outside the weighted column and keeps a fixed 176.dp width.
            cardPreviewCode(qr, 176.dp)
        }
    }
}

// The form: the fields to edit, and a warning when a newer version arrived from
// another device while editing.
@Composable
private fun CardFormContent(
    card: BusinessCard,
    onChange: (BusinessCard) -> Unit,
    newerArrived: Boolean,
    onSave: () -> Unit,
    dirty: Boolean,
    onCancel: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        // Each field hands back a copy of the whole card with one property changed. The form keeps
        // no state of its own, so the caller must pass the result back in as card or the edit
        // won't show.
        TeddField("Nom", card.name, { onChange(card.copy(name = it)) }, placeholder = "Prénom et nom")
        TeddField("Titre", card.title, { onChange(card.copy(title = it)) }, placeholder = "Ce que tu fais")
        TeddField("Organisation", card.organization, { onChange(card.copy(organization = it)) },
            placeholder = "Entreprise, école… (optionnel)")
        TeddField("Phrase d'accroche", card.tagline, { onChange(card.copy(tagline = it)) },
            placeholder = "Une ligne sur toi (optionnel)")
        TeddField("Téléphone", card.phone, { onChange(card.copy(phone = it)) },
            keyboardType = KeyboardType.Phone, placeholder = "+223 …")
        TeddField("E-mail", card.email, { onChange(card.copy(email = it)) },
            keyboardType = KeyboardType.Email, placeholder = "toi@exemple.org")
        TeddField("Site web", card.website, { onChange(card.copy(website = it)) },
            keyboardType = KeyboardType.Uri, placeholder = "https://…")
        TeddField("Ville", card.location, { onChange(card.copy(location = it)) },
            placeholder = "Ville, pays")
        // All links share one string, separated by commas as the placeholder asks.
        TeddField("Autres liens", card.links, { onChange(card.copy(links = it)) },
            keyboardType = KeyboardType.Uri,
            placeholder = "LinkedIn, GitHub… séparés par une virgule")

        // This is only a notice. Saving stays possible and, as the text says, replaces the newer
        // version.
        if (newerArrived) {
            Text(
                "Une version plus récente est arrivée d'un autre appareil. " +
                    "Enregistrer la remplacera.",
                style = TeddType.caption,
                color = TeddTokens.inkMuted,
            )
        }

        Row(
            modifier = Modifier.padding(top = TeddSpace.S1),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        ) {
            // Both buttons are enabled only while dirty, so an unchanged form offers nothing to
            // save or cancel. newerArrived does not disable saving.
            TeddButton("Enregistrer", onClick = onSave, kind = TeddButtonKind.Primary, enabled = dirty, icon = "check")
            TeddButton("Annuler", onClick = onCancel, kind = TeddButtonKind.Ghost, enabled = dirty)
        }
    }
}

// Navigation rail beside the body, which fills the remaining width.
@Composable
private fun CardScreenRow(
    onNavigate: (Section) -> Unit,
    drawer: SettingsDrawerState,
    body: @Composable (Modifier, Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxSize().background(TeddTokens.bg),
        verticalAlignment = Alignment.Top,
    ) {
        // Remembered per drawer so the rail gets the same function instance on every
        // recomposition; a bare bound reference would make a new object each time.
        val openDrawer = remember(drawer) { drawer::open }
        TeddNavRail(
            current = Section.Card,
            onNavigate = onNavigate,
            onOpenSettings = openDrawer,
        )
        // Weight is only available inside the Row scope and gives the body all width left after
        // the rail. This layout always passes false as the second argument.
        body(Modifier.weight(1f).fillMaxSize(), false)
    }
}

/**
 * Assigning writes the state's value, so composables reading it recompose.
 */
private var MutableState<BusinessCard>.draft: BusinessCard
    get() = value
    set(card) { value = card }

private var MutableState<Boolean>.newerArrived: Boolean
    get() = value
    set(newer) { value = newer }

// Card content (when loaded) with the snackbar host pinned to the bottom.
@Composable
private fun CardScreenBox(
    card: BusinessCard?,
    snackbar: TeddSnackbarState,
    update: (BusinessCard) -> Unit,
    dirty: Boolean,
    save: () -> Unit,
    cancel: () -> Unit,
    newerArrivedState: MutableState<Boolean>,
    bodyModifier: Modifier,
    compact: Boolean,
) {
    Box(modifier = bodyModifier) {
        if (card != null) {
            CardContent(
                card = card,
                onChange = update,
                dirty = dirty,
                newerArrived = newerArrivedState.value,
                onSave = save,
                onCancel = cancel,
                snackbar = snackbar,
                compact = compact,
            )
        }
        // Declared after the content so it draws above it, and it is shown even while no card is
        // loaded.
        TeddSnackbarHost(
            state = snackbar,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp),
        )
    }
}

/** Texts of the card screen. */
private object Messages {
    fun get(key: Key): String = when (key) {
        Key.SNACKBAR_SAVED -> "Carte enregistrée"
    }
}

private enum class Key { SNACKBAR_SAVED }

/** The card screen's body: the content for the draft or the stored card. */
@Composable
private fun CardBody(
    card: BusinessCard?,
    onUpdate: (BusinessCard) -> Unit,
    showErrors: Boolean,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    isDirty: Boolean,
    onDismissNewer: () -> Unit,
    showNewerArrivedBanner: Boolean,
    modifier: Modifier = Modifier,
    snackbar: TeddSnackbarState,
) {
    Box(modifier) {
        CardContent(
            // With no draft and nothing stored (e.g. after Annuler on a new card) the empty form
            // shows, so the card can still be filled in.
            card = card ?: BusinessCard(),
            onChange = onUpdate,
            dirty = isDirty,
            newerArrived = showNewerArrivedBanner,
            onSave = onSave,
            onCancel = onCancel,
            snackbar = snackbar,
            compact = LocalWindowClass.current == WindowClass.Compact,
        )
    }
}

/** The edit form of the card, in its titled card. */
@Composable
private fun CardForm(
    card: BusinessCard,
    onChange: (BusinessCard) -> Unit,
    dirty: Boolean,
    newerArrived: Boolean,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TeddCard(modifier = modifier.fillMaxWidth(), title = "Tes informations") {
        CardFormContent(card, onChange, newerArrived, onSave, dirty, onCancel)
    }
}
