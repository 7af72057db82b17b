package org.dortador.project.ui.watch

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valriza.db.Pomodoro_item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.focus.FocusModel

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

private fun LazyListScope.buildFocusList(
    items: List<Pomodoro_item>,
    model: FocusModel,
    inset: Dp,
    screenHeight: Dp,
    scope: CoroutineScope,
    listState: LazyListState,
) {
    item(key = "timer") { timerSection(model, inset, screenHeight, items) }
    item(key = "head") { headSection(items, model) }
    if (items.isEmpty()) item(key = "empty") { emptyHint(inset) }
    // Task rows are keyed by id, and Compose rejects duplicate keys.
    items(items.size, key = { items[it].id }) { i -> taskItem(items, i, model, inset, scope, listState) }
}

private fun DrawScope.drawTimerRing(track: Color, model: FocusModel, lime: Color, remainFraction: Float) {
    val strokePx = 6.dp.toPx()
    // Shrinking by one stroke width and offsetting by half keeps the whole stroke inside the
    // canvas.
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
    // The progress arc is drawn only while the timer runs. A remainFraction of 1 draws a full
    // circle.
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

private fun DrawScope.drawQrModules(modules: Array<BooleanArray>) {
    val n = modules.size
    // Dividing by n + 4 leaves a quiet margin of two cells on each side. For example, a 200 px
    // canvas with n = 21 gives cell 8, grid 168 and offsets of 16 px. With n = 0 nothing is drawn.
    val cell = minOf(size.width, size.height) / (n + 4)
    val ox = (size.width - cell * n) / 2f
    val oy = (size.height - cell * n) / 2f
    for (y in 0 until n) {
        for (x in 0 until n) {
            if (modules[y][x]) {
                drawRect(
                    color = Color.Black,
                    topLeft = Offset(ox + x * cell, oy + y * cell),
                    size = Size(cell + 0.5f, cell + 0.5f),
                )
            }
        }
    }
}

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
    Text(
        text = message,
        style = TeddType.caption,
        color = TeddTokens.danger,
        textAlign = TextAlign.Center,
    )
}

private fun startSignIn(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    session: ServerSession,
    url: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
) {
    // Busy and error are set before launching, so the UI updates before the sign-in suspends.
    busy.value = true
    error.value = null
    scope.launch { accountSignIn(session, url, email, password, error, busy) }
}
