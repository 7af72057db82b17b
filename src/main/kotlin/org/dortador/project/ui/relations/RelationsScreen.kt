/*
 * Shows the relations area: it observes the stored relation vault, then that vault's items once
 * its id is known, opens the items into a RelationBook with the key the model holds for the vault,
 * and derives a RelationBoard for today. While the vault is missing or locked it shows Gate, which
 * creates or unlocks it. Once a key exists it shows a person page or a header with tab content.
 * The body is drawn in a compact column with a bottom bar or beside a navigation rail with the
 * settings drawer. The tab, opened person and open sheet are held in RelationsScreen and changed
 * only through callbacks handed out in RelCtx.
 */
package org.dortador.project.ui.relations

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valriza.db.Relation_vault
import kotlinx.coroutines.flow.flowOf
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.TeddRepositories
import org.dortador.project.relations.RelationBoard
import org.dortador.project.relations.RelationBook
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.rememberSettingsDrawer
import org.dortador.project.ui.teddPasswordTransformation
import org.dortador.project.vault.Vault

/** Le coffre pas encore lu : `collectAsState(null)` signifierait les deux à la fois. */
private val LOADING = Relation_vault("", "", "", 0, 0, 0, null, null)

/**
 * initialTab and initialPersonId are read only on first composition, because the states that use
 * them are remembered without keys; later changes to these arguments are ignored.
 */
@Composable
fun RelationsScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
    initialTab: String? = null,
    initialPersonId: String? = null,
) {
    val scope = rememberCoroutineScope()
    // The model is rebuilt only when repos changes. It gets the composition's coroutine scope,
    // which is cancelled when this screen leaves composition.
    val model = remember(repos) { RelationsModel(repos, scope) }
    val drawer = rememberSettingsDrawer()

    // Le coffre et ses items, les deux par observation.
    val vaultFlow = remember(repos) { repos.relations.observeVault() }
    val vault by vaultFlow.collectAsState(initial = LOADING)
    // The identity test matters: a stored row whose fields happened to equal those of LOADING
    // would still count as a real vault, and only the sentinel object itself means "not yet read".
    val box = vault.takeIf { it !== LOADING }
    // A null key is what sends the body to Gate below and keeps the sheets hidden.
    val key = model.keyOf(box)
    // Le FLOT dans un remember : jamais de flow NEUF à la recomposition.
    val boxId = box?.id
    // The flow is keyed on the id rather than on the row, so a new emission of the same vault with
    // other field values keeps the current items subscription. A null from observeItems is turned
    // into an empty list.
    val itemsFlow = remember(repos, boxId) {
        if (box != null) {
            repos.relations.observeItems(box.id) ?: flowOf(emptyList())
        } else {
            flowOf(emptyList())
        }
    }
    val items by itemsFlow.collectAsState(initial = emptyList())

    // The book is reopened whenever the items or the key change. With no key it stays
    // RelationBook.Empty, so nothing is decrypted before unlock.
    val book = remember(items, key) {
        if (key != null) RelationBook.open(key, items) else RelationBook.Empty
    }
    val today = TODAY_ISO
    // TODAY_ISO is read on every recomposition, but the board is rebuilt only when the book or
    // that value actually changes.
    val board = remember(book, today) { RelationBoard.of(book, today) }

    // The tab is matched by enum name: "People" selects RelTab.People. Null or an unknown name
    // falls back to Board.
    var tab by remember {
        mutableStateOf(RelTab.entries.firstOrNull { it.name == initialTab } ?: RelTab.Board)
    }
    var personId by remember { mutableStateOf(initialPersonId) }
    var sheet by remember { mutableStateOf<RelSheetTarget?>(null) }

    // Un coffre sans phrase s'ouvre tout seul tant que sa clé manque.
    LaunchedEffect(box?.id, key) {
        // A vault with an automatic kdf is unlocked with an empty phrase. The effect reruns only
        // when the vault id or key changes, so a failed attempt is not retried in a loop; Gate
        // then shows model.error.
        if (box != null && key == null && Vault.isAuto(box.kdf)) model.unlock(box, "")
    }

    // Both layouts call this one body, passing their own sizing modifier and the compact flag.
    val renderBody: @Composable (Modifier, Boolean) -> Unit = { bodyModifier, compact ->
        Box(modifier = bodyModifier, contentAlignment = Alignment.TopStart) {
            when {
                // Le vault pas encore lu.
                vault === LOADING -> Unit
                // A null vault means none exists yet, so Gate offers creation; the next branch
                // passes the row so Gate offers unlock instead.
                box == null -> Gate(model = model, vault = null, compact = compact)
                key == null -> Gate(model = model, vault = box, compact = compact)
                else -> {
                    // If board.view finds no person for personId, the tabs are shown while
                    // personId stays set.
                    val open = personId?.let(board::view)
                    // The lambdas write straight into this screen's state, so any child holding
                    // ctx can open a person or a sheet.
                    val ctx = RelCtx(box, book, board, model, compact, today, { personId = it }, { sheet = it })
                    if (open != null) {
                        PersonPage(ctx, open, onBack = { personId = null })
                    } else {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            RelHeader(ctx, tab) { tab = it }
                            when (tab) {
                                RelTab.Board -> RelationsDashboard(ctx)
                                RelTab.People -> RelationsPeople(ctx)
                                RelTab.Links -> RelationsGraph(ctx)
                            }
                        }
                    }
                }
            }
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        WithWindowClass(modifier = Modifier.fillMaxSize()) { windowClass ->
            val compact = windowClass == WindowClass.Compact
            if (compact) {
                Column(
                    modifier = Modifier.fillMaxSize().background(TeddTokens.bg).statusBarsPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // weight(1f) gives the body all the height left above the bottom bar.
                    renderBody(Modifier.weight(1f).fillMaxWidth(), true)
                    TeddBottomNav(
                        current = Section.Relations,
                        onNavigate = onNavigate,
                        modifier = Modifier.navigationBarsPadding(),
                    )
                }
            } else {
                // Hors compact : le rail de navigation, qui ouvre le tiroir de réglages.
                SettingsDrawerHost(drawer, onNavigate) {
                    Row(
                        modifier = Modifier.fillMaxSize().background(TeddTokens.bg),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Only this wide layout reaches the settings drawer, through the rail's
                        // settings action.
                        TeddNavRail(
                            current = Section.Relations,
                            onNavigate = onNavigate,
                            onOpenSettings = drawer::open,
                        )
                        renderBody(Modifier.weight(1f).fillMaxSize(), false)
                    }
                }
            }
            // Les sheets au-dessus du chrome.
            val target = sheet
            // Sheets are drawn after the layout inside the same Box, so they sit on top of it.
            // They need an unlocked vault; while locked, sheet keeps its value and the sheet
            // returns after unlock.
            if (target != null && box != null && key != null) {
                val ctx = RelCtx(box, book, board, model, compact, today, { personId = it }, { sheet = it })
                // Clearing personId on deletion keeps the body from trying to show a person that
                // no longer exists.
                RelationSheets(ctx = ctx, target = target, onClose = { sheet = null }, onPersonDeleted = { personId = null })
            }
        }
    }
}

/** Le titre, les accroches en pastilles, et l'onglet. */
@Composable
private fun RelHeader(ctx: RelCtx, tab: RelTab, onTab: (RelTab) -> Unit) {
    // The same horizontal padding is used at both edges, and the top padding also narrows in
    // compact mode.
    val pad = if (ctx.compact) TeddSpace.s4 else TeddSpace.s8
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = pad, end = pad, top = if (ctx.compact) TeddSpace.s4 else TeddSpace.s6, bottom = TeddSpace.s3),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            Text(
                "Relations",
                style = TeddType.title1,
                color = TeddTokens.ink,
                modifier = Modifier.weight(1f),
            )
            // Sans phrase, on propose d'en poser une ; sinon, on peut verrouiller.
            if (Vault.isAuto(ctx.vault.kdf)) {
                // The compact layout shows only the lock icon for the same Protect sheet, to save
                // width.
                if (!ctx.compact) {
                    RelPill(label = "Protéger par une phrase", icon = "lock", onClick = { ctx.show(RelSheetTarget.Protect) })
                } else {
                    TeddIconButton(onClick = { ctx.show(RelSheetTarget.Protect) }) {
                        TeddIcon(name = "lock")
                    }
                }
            } else {
                // A vault with a phrase can be locked again from here, which sends the body back
                // to Gate.
                TeddIconButton(onClick = { ctx.model.lock(ctx.vault) }) {
                    TeddIcon(name = "x")
                }
            }
            TeddButton(
                label = if (ctx.compact) "Personne" else "Nouvelle personne",
                onClick = { ctx.show(RelSheetTarget.Person(null)) },
                kind = TeddButtonKind.Primary,
                icon = "plus",
            )
        }
        // Les onglets défilent au lieu de retomber sur deux lignes.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            // Each RelTab entry gets a pill, and the active one matches the current tab.
            for (t in RelTab.entries) RelPill(label = t.label, active = t == tab, onClick = { onTab(t) })
        }
    }
}

/** Le portail : créer le répertoire (choix de la garde), ou déverrouiller. */
@Composable
private fun Gate(model: RelationsModel, vault: Relation_vault?, compact: Boolean) {
    // The typed phrases live only while Gate stays composed, so leaving and coming back clears
    // them.
    var wrap by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val creating = vault == null
    // An automatic vault shows no fields at all: the effect in RelationsScreen opens it, and only
    // status or error text is shown.
    val auto = vault != null && Vault.isAuto(vault.kdf)
    Box(
        modifier = Modifier.fillMaxSize().padding(if (compact) TeddSpace.s5 else TeddSpace.s8),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 440.dp),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TeddIcon(name = if (creating) "users" else "lock", size = 32.dp, tint = TeddTokens.laterite)
            Text(
                if (creating) "Tes relations, pour toi seul" else "Relations verrouillées",
                style = TeddType.title1,
                color = TeddTokens.ink,
                textAlign = TextAlign.Center,
            )
            Text(
                when {
                    creating -> "Ce que tu écris sur les personnes qui comptent est chiffré sur cet appareil, comme le trousseau : le serveur ne peut pas le lire. Choisis une phrase secrète pour retrouver tes relations sur tes autres appareils."
                    // Le texte rougit s'il porte une erreur, pas s'il annonce une
                    // ouverture — le même test vaut pour la couleur et pour le texte.
                    auto -> model.error ?: "Ouverture…"
                    else -> "Tape ta phrase secrète pour ouvrir tes relations."
                },
                style = TeddType.body,
                color = if (!creating && auto && model.error != null) TeddTokens.danger else TeddTokens.inkMuted,
                textAlign = TextAlign.Center,
            )
            if (!auto) {
                // Typing clears model.error, so an old failed-unlock message goes away once the
                // phrase is edited.
                TeddField(
                    label = "Phrase secrète",
                    value = wrap,
                    onValueChange = { wrap = it; model.error = null },
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = teddPasswordTransformation(),
                    helper = if (creating) "Laisse vide pour cet appareil seulement" else null,
                )
                // The confirmation field appears only when creating with a non-empty phrase; an
                // empty phrase creates a vault for this device only.
                if (creating && wrap.isNotEmpty()) {
                    TeddField(
                        label = "Encore une fois",
                        value = confirm,
                        onValueChange = { confirm = it },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = teddPasswordTransformation(),
                    )
                }
                // A mismatch needs both fields filled: "abc" against an empty confirmation shows
                // no message, though the button below stays disabled.
                val mismatch = creating && wrap.isNotEmpty() && confirm.isNotEmpty() && confirm != wrap
                // Un seul message sous les champs.
                val note = when {
                    // Only one note shows. A mismatch comes first; when unlocking, the note is
                    // model.error and disappears when that is null; when creating, the advice
                    // depends on whether a phrase was typed.
                    mismatch -> "Les deux phrases ne sont pas les mêmes."
                    !creating -> model.error
                    wrap.isEmpty() -> "Sans phrase, tes relations ne s'ouvriront que sur cet appareil. Tu pourras en ajouter une plus tard."
                    else -> "Elle n'est écrite nulle part. Perdue, tes relations ne s'ouvrent plus."
                }
                note?.let {
                    Text(
                        it,
                        style = TeddType.caption,
                        color = if (mismatch || !creating) TeddTokens.danger else TeddTokens.inkMuted,
                        textAlign = TextAlign.Center,
                    )
                }
                // When creating, an empty phrase enables the button, "abc"/"abc" enables it, and
                // "abc"/"ab" disables it. Unlocking needs a non-empty phrase, and busy disables
                // every case. onClick checks vault == null, which is the same test as creating.
                TeddButton(
                    label = if (model.busy) "Un instant…" else if (creating) "Créer mon coffre de relations" else "Ouvrir",
                    onClick = { if (vault == null) model.create(wrap) else model.unlock(vault, wrap) },
                    kind = TeddButtonKind.Primary,
                    enabled = !model.busy && (if (creating) !(wrap.isNotEmpty() && confirm != wrap) else wrap.isNotEmpty()),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
