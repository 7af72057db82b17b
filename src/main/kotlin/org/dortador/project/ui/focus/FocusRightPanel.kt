/*
 * Builds the right-hand focus pane by reading a FocusModel and passing its values and callbacks to
 * a stack of child components: the timer, a seconds readout, goal and objective links, a replay
 * card, transport controls and the recent-sessions list. Every label and flag is worked out again
 * on each recomposition from the model's session and rules. The two clock flows are collected as
 * Compose state, so each tick recomposes the pane. Only the primary transport action uses the
 * repositories, through onBlockPrimary.
 */
package org.dortador.project.ui.focus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import org.jetbrains.compose.resources.stringResource

import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.PaneSide
import org.dortador.project.ui.TeddSidePane
import org.dortador.project.ui.TeddSpace

/** Panneau latéral droit : le minuteur et ses contrôles. */
@Composable
private fun FocusRightPanel(model: FocusModel, repos: TeddRepositories) {
    val scope = rememberCoroutineScope()
    TeddSidePane(
        spec = FOCUS_PANE,
        side = PaneSide.Right,
        title = "le minuteur",
        titleIcon = "clock",
        padding = PaddingValues(TeddSpace.s2, TeddSpace.s5, TeddSpace.s6, TeddSpace.s5),
    ) {
        val session = model.session
        // False both when there is no session and when the session has a null buildId; it gates
        // timer interaction and the title-click picker.
        val canEdit = session?.buildId != null
        // Falls back from the active item to the session seed, and is null when neither has a
        // title.
        val itemTitle = model.activeItem()?.title ?: model.sessionSeed?.itemTitle
        // No session gives "PRÊT", work gives "EN TRAVAIL", and either break gives "EN PAUSE".
        val status = if (session != null) when (session.phase) {
            PomodoroPhase.Work -> "EN TRAVAIL"
            PomodoroPhase.LongBreak, PomodoroPhase.ShortBreak -> "EN PAUSE"
        } else "PRÊT"
        // One snapshot feeds the style, mechanism and alert sound, so all three come from the same
        // read.
        val rules = model.rulesSnapshot()
        // Elapsed seconds come from uiClock, and the display mode stays fixed at countdown.
        TeddTimer(
            elapsedSeconds = model.uiClock.collectAsState().value,
            subtitle = when {
                // An empty or missing title shows only the status; an editable session shows a
                // prefix, the full title and an arrow; otherwise the status is joined to the title
                // cut by ellipsize(34).
                itemTitle.isNullOrEmpty() -> status
                canEdit -> "${itemTitle.focusItemSwitchPrefix()}$itemTitle →"
                else -> "$status · ${itemTitle.ellipsize(34)}"
            },
            running = session?.timing?.isRunning == true,
            displayMode = TimerDisplayMode.Countdown,
            toggleDisplayMode = {},
            style = rules.timerStyle,
            vibration = rules.timerMechanism,
            alertSound = rules.alertSound,
            modifier = Modifier.bringsFrontTutoTarget("focus/timer"),
            onToggle = { model.toggleBlock() },
            onReset = { model.resetClock() },
            onTogglePalette = { model.cycleTimerStyle() },
            interactive = canEdit,
            onTitleClick = if (canEdit) model::openPicker else null,
        )
        // Remaining seconds come from a separate flow, uiRemaining.
        FocusSeconds(
            seconds = model.uiRemaining.collectAsState().value,
            modifier = Modifier.bringsFrontTutoTarget("focus/chrono"),
        )
        FocusLinks(
            linkedGoal = model.linkedGoal?.title,
            linkedObjective = model.linkedObjective?.title,
            onUnlinkGoal = { model.linkToGoal(null) },
            onUnlinkObjective = { model.linkToObjective(null) },
        )
        // Rendered only when recentLabels is non-empty, and only its first entry is offered for
        // replay.
        model.recentLabels.firstOrNull()?.let { last ->
            Column(
                verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                modifier = Modifier.semanticsInfo("Répétition label"),
            ) {
                FocusSectionHeader(stringResource(Res.string.focus_replay_mins, model.estimate))
                FocusReplayCard(last, onClick = model::replayLabel)
            }
        }
        FocusTransport(
            // Barre audio ambiante et libération automatique.
            audioAmbient = model.ambient,
            onAudioAmbient = model::pickAmbient,
            autoReleaseEnabled = model.autoRelease,
            onAutoRelease = model::setAutoRelease,
            primaryLabel = when (session?.phase) {
                // Either break reads "end and next"; work or no session reads "end/stop", and the
                // button is disabled when there is no session.
                PomodoroPhase.ShortBreak, PomodoroPhase.LongBreak -> stringResource(Res.string.focus_end_and_next)
                else -> stringResource(Res.string.focus_end_stop)
            },
            primaryEnabled = model.session != null,
            onPrimary = { onBlockPrimary(model, repos, inSession = false) },
            extendLabel = when {
                // Checked in order: the model-level pause phase, then a named resume when
                // resumeLabel is set, else the distraction label; extending is enabled only while
                // timing runs.
                model.phase == TimerPhase.Pause ->
                    stringResource(Res.string.focus_pause_prolong)
                model.resumeLabel != null ->
                    stringResource(Res.string.focus_resume_named, model.resumeLabel.orEmpty())
                else ->
                    stringResource(Res.string.focus_distraction)
            },
            extendEnabled = model.session?.timing?.isRunning == true,
            onExtend = model::extend,
        )
        // The entry matching inspectedSessionId is passed as the selection.
        FocusRecent(
            // Cliquer une entrée ouvre l'inspecteur.
            items = model.recentSessions,
            onItemClick = model::inspectSession,
            selectedInspectedId = model.inspectedSessionId,
            onResume = { entry -> model.resume(entry) },
            onClearSeed = model::clearSessionSeed,
        )
    }
}
