/*
 * Builds a three-page round-watch screen: a horizontal pager holding a focus timer with the day's
 * task list, a card page, and an account page for server sign-in or sync controls. WatchApp owns
 * the FocusModel and pager state and starts two collectors, one for rotary scrolling and one for
 * timer buzzing. It passes the pager, model and session through watchAppContent to WatchAppPage,
 * which picks the content by page index. The account page keeps its form in remembered
 * MutableState holders that small accessor helpers read and write. DrawScope helpers paint the
 * timer ring and a square boolean grid.
 */
package org.dortador.project.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valriza.db.Pomodoro_item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.focus.FocusModel
import org.dortador.project.ui.focus.FocusTimerController
import org.dortador.project.ui.focus.rememberFocusModel
import org.dortador.project.ui.settings.LocalSyncBindings
import org.dortador.project.ui.settings.SyncBindings
import org.dortador.project.ui.teddPasswordTransformation

/**
 * Entry composable: the model and pager are created once here and shared by every page, so all
 * pages see the same task list and timer state.
 */
@Composable
fun WatchApp(
    repos: TeddRepositories,
    session: ServerSession,
    modifier: Modifier = Modifier,
    initialPage: Int = 0,
) {
    val model = rememberFocusModel(repos)
    // The page-count lambda returns PAGES, so initialPage is expected to be within 0..2.
    val pager = rememberPagerState(initialPage = initialPage) { PAGES }
    // Rotary input drives the pager; focus timer runs are collected for the lifetime of the screen.
    LaunchedEffect(pager) {
        // Each rotation event moves one page in its direction, clamped to the first and last page.
        WatchBridge.rotations.collect(PagerScrollCollector(pager))
    }
    // While WatchApp is composed, every completed run makes the host buzz.
    LaunchedEffect(Unit) { FocusTimerController.runs.collect(TimerBuzzCollector) }
    // BoxWithConstraints exposes the screen's max width and height; watchAppContent derives the
    // inset from the width, and the focus page receives the height for sizing the timer.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) { watchAppContent(pager, model, session, this) }
}

/**
 * Formats whole seconds as minutes and two-digit seconds, with minutes never folded into hours:
 * 125 gives "2:05", 59 gives "0:59", 3600 gives "60:00".
 */
internal fun clock(seconds: Int): String = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

@Composable
private fun FocusPage(model: FocusModel, inset: Dp, screenHeight: Dp) {
    // The list state and coroutine scope are handed down to each task row's content builder, so
    // rows can act on this same list.
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Read on each recomposition, so the list follows the model's current sort order.
    val items = model.sortedItems
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = list,
        contentPadding = PaddingValues(bottom = inset * 1.4f),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) { buildFocusList(items, model, inset, screenHeight, scope, list) }
}

/**
 * Sets the pager's page count.
 */
private const val PAGES = 3

@Composable
internal fun TaskRow(
    model: FocusModel, item: Pomodoro_item, modifier: Modifier, onFocus: () -> Unit,
) {
    // A task counts as done whenever completed is non-zero.
    val done = item.completed != 0L
    val rowShape = RoundedCornerShape(TeddTokens.RMd)

    // The whole row starts a focus run only for unfinished tasks; done rows ignore the tap, while
    // the check circle inside stays tappable in both states.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(TeddTokens.surface, rowShape)
            .border(1.dp, TeddTokens.line, rowShape)
            .clickable(enabled = !done, onClickLabel = "Lancer un Focus", onClick = onFocus)
            .padding(start = 4.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val toggleDesc = if (done) "Décocher" else "Cocher"
        // A 40dp touch target wrapping a 22dp visual circle; its click toggles completion either
        // way, and the lambda is remembered per model and item so it changes only when the row
        // shows a different item.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .clickable(
                    onClickLabel = toggleDesc,
                    onClick = remember(model, item) { { model.toggleItem(item) } },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Lime fill with a check mark when done, transparent with a stronger outline when not.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .background(
                        if (done) TeddTokens.lime else Color.Transparent,
                        CircleShape,
                    )
                    .border(
                        1.5.dp,
                        if (done) TeddTokens.lime else TeddTokens.lineStrong,
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (done) TeddIcon(
                    name = "check", size = 13.dp, tint = TeddTokens.onLime,
                )
            }
        }
        // The row's title comes from the model's metadata for the item; long titles stop at two
        // lines with an ellipsis.
        val meta = model.resolveMeta(item)
        Text(
            text = meta.title,
            modifier = Modifier.weight(1f),
            style = TeddType.body.copy(
                textDecoration = if (done) TextDecoration.LineThrough else null,
            ),
            color = if (done) TeddTokens.inkSubtle else TeddTokens.ink,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Content of one horizontal pager page: focus, card, then account for every later page.
@Composable
private fun WatchAppPage(
    model: FocusModel,
    inset: Dp,
    boxScope: BoxWithConstraintsScope,
    session: ServerSession,
    pagerScope: PagerScope,
    page: Int,
) {
    // Index 0 is focus and 1 is the card; any other index, including 2, shows the account page.
    when (page) {
        0 -> FocusPage(model, inset, boxScope.maxHeight)
        1 -> CardPage(inset)
        else -> AccountPage(session, inset)
    }
}

@Composable
private fun AccountPage(session: ServerSession, inset: Dp) {
    val bind = LocalSyncBindings.current
    val scope = rememberCoroutineScope()
    // Seeded from session.url only on first composition; with no remember key, later changes to
    // session.url do not reset what the user typed.
    val url = remember { mutableStateOf(session.url) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Horizontal padding is 0.7 of the inset and the bottom 1.4 of it, keeping content clear of
    // the round edge and the page dots.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = inset * 0.7f,
            top = inset,
            end = inset * 0.7f,
            bottom = inset * 1.4f,
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Sync controls when connected, otherwise the sign-in form.
        accountPageList(session, bind, scope, url, email, password, error, busy, this)
    }
}

/**
 * Contenu plein écran : pager horizontal et points de page. Le point de la page
 * active est lumineux.
 */
@Composable
private fun watchAppContent(pager: PagerState, model: FocusModel, session: ServerSession, boxScope: BoxWithConstraintsScope) {
    // The inset is 13% of the screen width: a 200dp wide screen gives 26dp, so the focus list gets
    // 36.4dp of bottom padding and the account page 18.2dp on each side.
    val inset = boxScope.maxWidth * 0.13f
    HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
        WatchAppPage(model, inset, boxScope, session, this, page)
    }
    // Points de page centrés en bas de l'écran.
    with(boxScope) {
        // Drawn after the pager inside the same box, so the dots sit on top of the page content.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The dot count is a literal 3, separate from PAGES; changing the page count means
            // updating both, plus the index mapping in WatchAppPage.
            repeat(3) { index ->
                val color = if (index == pager.currentPage) TeddTokens.lime else TeddTokens.lineStrong
                Box(
                    Modifier
                        .size(5.dp)
                        .background(color, CircleShape),
                )
            }
        }
    }
}

/**
 * Le header de la liste « tâches du jour » : titre + compteur live.
 */
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.focusHeaderItem(items: List<Pomodoro_item>, model: FocusModel) {
    Column(
        Modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Tâches du jour", color = TeddTokens.ink, style = TeddType.bodyStrong)
        // Emptiness is judged from the passed list, while the counts come from the model.
        Text(
            if (items.isEmpty()) "Rien de prévu" else "${model.doneCount} sur ${model.totalCount} faites",
            color = TeddTokens.inkMuted, style = TeddType.caption,
        )
    }
}

/** Le timer de la liste, avec le nombre de tâches pas encore terminées. */
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.focusTimerItem(
    model: FocusModel, inset: Dp, screenHeight: Dp, items: List<Pomodoro_item>,
) {
    // Only tasks whose completed value is exactly 0 count as left.
    val tasksLeft = items.count { it.completed == 0L }
    TimerFace(model, inset, screenHeight, tasksLeft)
}

@Composable
private fun emptyHint(inset: Dp) {
    Text(
        text = "Ajoute tes tâches du jour depuis le téléphone ou l'ordinateur.",
        modifier = Modifier.padding(start = inset, end = inset, top = 4.dp),
        style = TeddType.caption,
        color = TeddTokens.inkSubtle,
        textAlign = TextAlign.Center,
    )
}

/**
 * Item order is fixed: timer, header, an empty hint only when there are no tasks, then one row per
 * task.
 */
private fun LazyListScope.buildFocusList(
    items: List<Pomodoro_item>,
    model: FocusModel,
    inset: Dp,
    screenHeight: Dp,
    scope: CoroutineScope,
    listState: LazyListState,
) {
    item(key = "timer") { focusTimerItem(model, inset, screenHeight, items) }
    item(key = "head") { focusHeaderItem(items, model) }
    if (items.isEmpty()) item(key = "empty") { emptyHint(inset) }
    // Rows are keyed by task id so each keeps its item state when the sort order moves it; Compose
    // requires these keys to be unique and distinct from "timer", "head" and "empty". The
    // builder's result is invoked with this item scope and the row index.
    items(items.size, key = { items[it].id }) { i -> FocusItemsContent(items, model, inset.value, scope, listState)(this, i) }
}

/**
 * Both arcs start at -90 degrees, which is 12 o'clock, and sweep clockwise.
 */
internal fun DrawScope.drawTimerRing(track: Color, model: FocusModel, lime: Color, remainFraction: Float) {
    val strokePx = 6.dp.toPx()
    // The arc is inset by half the stroke on every side so the stroke stays inside the canvas: a
    // 100px canvas with a 6px stroke draws a 94px arc at (3, 3).
    val arcSize = Size(size.width - strokePx, size.height - strokePx)
    val topLeft = Offset(strokePx / 2f, strokePx / 2f)
    drawArc(
        color = track,
        startAngle = -90f,
        sweepAngle = 360f,
        useCenter = false,
        topLeft = topLeft,
        size = arcSize,
        style = Stroke(width = strokePx),
    )
    // The progress arc is drawn only while the timer runs; a remainFraction of 0.25 sweeps 90
    // degrees, and when idle only the full track shows.
    if (model.timerActive) {
        drawArc(
            color = lime,
            startAngle = -90f,
            sweepAngle = 360f * remainFraction,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(width = strokePx, cap = StrokeCap.Round),
        )
    }
}

/**
 * Expects a square grid: every row must hold at least n entries, where n is the row count.
 */
internal fun DrawScope.drawQrModules(modules: Array<BooleanArray>) {
    val n = modules.size
    // Dividing by n + 4 leaves a two-cell margin on each side: 25 modules on a 232px square give
    // 8px cells and a 200px grid.
    val cell = minOf(size.width, size.height) / (n + 4)
    // Centres the grid; in the 232px example the offset is (232 - 200) / 2 = 16px on both axes.
    val ox = (size.width - cell * n) / 2f
    val oy = (size.height - cell * n) / 2f
    for (y in 0 until n) {
        for (x in 0 until n) {
            // Only true entries are painted black; false cells show whatever lies behind the
            // canvas.
            if (modules[y][x]) {
                // Each cell is drawn half a pixel larger so neighbouring dark cells overlap
                // instead of leaving seams at fractional coordinates.
                drawRect(
                    color = Color.Black,
                    topLeft = Offset(ox + x * cell, oy + y * cell),
                    size = Size(cell + 0.5f, cell + 0.5f),
                )
            }
        }
    }
}

/**
 * Field callbacks write straight into the holders remembered by AccountPage, which recomposes
 * whatever reads them.
 */
private fun urlChanged(url: MutableState<String>, v: String) {
    url.value = v
}

private fun emailChanged(email: MutableState<String>, v: String) {
    email.value = v
}

private fun passwordChanged(password: MutableState<String>, v: String) {
    password.value = v
}

@Composable
private fun errorMessageItem(message: String) {
    // Shown in the danger colour between the password field and the button when an error is set.
    Text(
        text = message,
        style = TeddType.caption,
        color = TeddTokens.danger,
        textAlign = TextAlign.Center,
    )
}

/**
 * Busy is set and any stale error cleared synchronously, before the coroutine starts, so the
 * button disables and the message disappears on the very next frame. The coroutine runs in the
 * page's remembered scope and is cancelled when the account page leaves composition.
 */
private fun startSignIn(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    session: ServerSession,
    url: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
) {
    busy.value = true
    error.value = null
    scope.launch { SignInCoroutine(session, url, email, password, error, busy)(this) }
}

// Password field of the sign-in form, rendered with a masking transformation.
@Composable
private fun passwordFieldItem(passwordState: MutableState<String>, lazyItemScope: LazyItemScope) {
    // Remembered without keys; this works because passwordState is itself remembered by
    // AccountPage and stays the same object.
    val accountPagePasswordChanged = remember<(String) -> Unit> {
        { it: String ->
            passwordChanged(passwordState, it)
        }
    }
    // The typed value is stored unmasked; the transformation masks only what is drawn.
    TeddField(
        label = "Mot de passe",
        value = accountPagePassword(passwordState),
        onValueChange = accountPagePasswordChanged,
        visualTransformation = teddPasswordTransformation(),
    )
}

// Sign-in button; enabled only when idle and the url, e-mail and password look usable.
@Composable
private fun signInButtonItem(
    scope: CoroutineScope,
    session: ServerSession,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    urlState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    lazyItemScope: LazyItemScope,
) {
    // While busy, the label switches to the in-progress text.
    val label = if (accountPageBusy(busyState)) "Connexion…" else "Se connecter"
    // Keyed only on scope and session; the captured state holders are stable, so the handler
    // always reads their current values when clicked.
    val onClick = remember(scope, session) {
        { startSignIn(scope, busyState, errorState, session, urlState, emailState, passwordState) }
    }
    // Example: url "  " is blank and keeps the button off; e-mail "a@b" with any non-empty
    // password enables it.
    TeddButton(
        label,
        onClick = onClick,
        enabled = !accountPageBusy(busyState) &&
            accountPageUrl(urlState).isNotBlank() &&
            accountPageEmail(emailState).contains('@') &&
            accountPagePassword(passwordState).isNotEmpty(),
        kind = TeddButtonKind.Primary,
        size = TeddButtonSize.Sm,
    )
}

// Builds the account page: sync controls when connected, otherwise the sign-in form.
private fun accountPageList(
    session: ServerSession,
    bindings: SyncBindings?,
    scope: CoroutineScope,
    urlState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    lazyListScope: LazyListScope,
) {
    // The connection state is read while the list is built, so switching between the two item sets
    // relies on a recomposition after it changes.
    if (session.connected) {
        lazyListScope.item {
            accountSyncStatusItem(bindings, session, this)
        }
        lazyListScope.item {
            syncNowItem(bindings, this)
        }
        lazyListScope.item {
            signOutItem(scope, session, this)
        }
    } else {
        lazyListScope.item {
            Text(text = "Connexion")
        }
        // The hint is passed as a ready-made item content value instead of a lambda built here.
        lazyListScope.item(content = signInHintItem)
        lazyListScope.item {
            serverUrlFieldItem(urlState, this)
        }
        lazyListScope.item {
            emailFieldItem(emailState, this)
        }
        lazyListScope.item {
            passwordFieldItem(passwordState, this)
        }
        // The error item is added only when a message is set, so clearing the error removes the
        // row altogether.
        val err = accountPageError(errorState)
        if (err != null) {
            lazyListScope.item {
                errorMessageItem(err)
            }
        }
        lazyListScope.item {
            signInButtonItem(scope, session, busyState, errorState, urlState, emailState, passwordState, this)
        }
    }
}

/**
 * These plain reads and writes of the remembered holders subscribe any composable that calls a
 * getter during composition to later changes of that value.
 */
private fun accountPageUrl(urlState: MutableState<String>): String = urlState.value

private fun accountPageSetUrl(urlState: MutableState<String>, v: String) { urlState.value = v; return Unit }

private fun accountPageEmail(emailState: MutableState<String>): String = emailState.value

private fun accountPageSetEmail(emailState: MutableState<String>, v: String) { emailState.value = v; return Unit }

private fun accountPagePassword(passwordState: MutableState<String>): String = passwordState.value

private fun accountPageSetPassword(passwordState: MutableState<String>, v: String) { passwordState.value = v; return Unit }

private fun accountPageBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

private fun accountPageSetBusy(busyState: MutableState<Boolean>, v: Boolean) { busyState.value = v; return Unit }

private fun accountPageError(errorState: MutableState<String?>): String? = errorState.value

private fun accountPageSetError(errorState: MutableState<String?>, v: String?) { errorState.value = v; return Unit }
