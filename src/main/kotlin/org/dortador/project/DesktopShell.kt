/*
 * Wraps the app's screen in a shell that gives descendants a way to open the command palette and
 * draws the palette over the current content while `open` is true. The open flag belongs to the
 * caller: the shell only asks for changes through `onOpenChange`, with true to open and false to
 * dismiss. Palette commands are rebuilt on each composition from fixed navigation and action
 * entries plus search results read from five repository flows. `handleGlobalShortcut` takes
 * matching callbacks, so a caller's key handler can drive the same open state and navigation from
 * Ctrl/Cmd+K and Ctrl/Cmd+1 to 8.
 */
package org.dortador.project

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import org.dortador.project.db.TeddRepositories
import org.dortador.project.server.LocalServerSession
import org.dortador.project.ui.TeddCommand
import org.dortador.project.ui.TeddCommandPalette
import org.dortador.project.ui.nav.LocalOpenCommandPalette
import org.dortador.project.ui.nav.NAV_SECTIONS
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.getModuleColor

/**
 * Returns true when the event is consumed as a global shortcut, so the caller can stop it from
 * reaching other handlers.
 */
internal fun handleGlobalShortcut(
    event: KeyEvent,
    openPalette: () -> Unit,
    navigate: (Section) -> Unit,
): Boolean {
    // Only key-down events with Ctrl or Meta (Command on macOS) qualify; key-up events and
    // unmodified keys return false and pass through.
    if (event.type != KeyEventType.KeyDown || !(event.isCtrlPressed || event.isMetaPressed)) return false
    return when (event.key) {
        Key.K -> {
            openPalette()
            true
        }

        // Digit keys one to eight map by position onto NAV_SECTIONS.
        Key.One,
        Key.Two,
        Key.Three,
        Key.Four,
        Key.Five,
        Key.Six,
        Key.Seven,
        Key.Eight,
        -> {
            // The key's index in this list picks the section: Ctrl+3 gives index 2, the third
            // entry. If NAV_SECTIONS is shorter, getOrNull yields null and nothing navigates, yet
            // the event is still reported as consumed.
            NAV_SECTIONS.getOrNull(listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight).indexOf(event.key))
                ?.let(navigate)
            true
        }

        else -> false
    }
}

/** Enveloppe globale : expose "open palette" et affiche la palette par-dessus l'écran courant. */
@Composable
fun DesktopShell(
    repos: TeddRepositories,
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    onNavigate: (Section) -> Unit,
    content: @Composable () -> Unit,
) {
    // Keyed on onOpenChange so the provided lambda keeps its identity across recompositions and
    // readers of LocalOpenCommandPalette are not recomposed for a new value.
    val openPalette = remember(onOpenChange) { { onOpenChange(true) } }
    // Descendants read LocalOpenCommandPalette to open the palette without being passed
    // `onOpenChange`.
    CompositionLocalProvider(LocalOpenCommandPalette provides openPalette) {
        Box(contentAlignment = Alignment.TopStart, modifier = Modifier.fillMaxSize()) {
            // Content is composed first so that the palette, composed later in the same Box, draws
            // on top of it.
            content()
            // Because rememberCommands is called only inside this branch, its flow collections
            // start when the palette opens and stop when it closes. Each opening therefore starts
            // from empty result lists until the flows emit.
            if (open) {
                TeddCommandPalette(
                    visible = true,
                    onDismiss = remember(onOpenChange) { { onOpenChange(false) } },
                    commands = rememberCommands(repos, onNavigate),
                )
            }
        }
    }
}

/**
 * Builds the ordered command list: "Aller à" navigation first, then "Actions", then "Résultats"
 * grouped by kind. The palette receives the entries in that order.
 */
@Composable
private fun rememberCommands(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
): List<TeddCommand> {
    // remember keeps one flow instance across recompositions so collectAsState does not
    // resubscribe each time. The empty initial value means no results appear before the first
    // emission.
    val tasks by remember { repos.tasks.observeAll() }.collectAsState(initial = emptyList())
    val notes by remember { repos.notes.observeAll() }.collectAsState(initial = emptyList())
    val objectives by remember { repos.objectives.observeAll() }.collectAsState(initial = emptyList())
    val projects by remember { repos.projects.observeAll() }.collectAsState(initial = emptyList())
    val mindMaps by remember { repos.mindMaps.observeAll() }.collectAsState(initial = emptyList())

    return buildList {
        // The "Ctrl n" label uses index + 1, which matches the position mapping in
        // handleGlobalShortcut: index 0 is shown as "Ctrl 1".
        NAV_SECTIONS.forEachIndexed { index, section ->
            add(
                TeddCommand(
                    title = "Aller à ${section.label}",
                    section = "Aller à",
                    icon = section.icon,
                    tone = getModuleColor(section),
                    shortcut = "Ctrl ${index + 1}",
                    onRun = remember(onNavigate, section) { { onNavigate(section) } },
                ),
            )
        }
        // Projects and Skills are added outside the numbered loop, so they carry no shortcut
        // label.
        add(
            TeddCommand(
                title = "Aller à Projets",
                section = "Aller à",
                icon = "grid",
                tone = getModuleColor(Section.Projects),
                onRun = remember(onNavigate) { { onNavigate(Section.Projects) } },
            ),
        )
        add(
            TeddCommand(
                title = "Aller à Compétences",
                section = "Aller à",
                icon = "trend",
                tone = getModuleColor(Section.Skills),
                onRun = remember(onNavigate) { { onNavigate(Section.Skills) } },
            ),
        )
        // The Back-office entry appears only when a session is present and isSupra is true; a null
        // session skips it.
        val session = LocalServerSession.current
        if (session?.isSupra == true) {
            add(
                TeddCommand(
                    title = "Aller au Back-office",
                    section = "Aller à",
                    icon = "globe",
                    tone = getModuleColor(Section.Admin),
                    onRun = remember(onNavigate) { { onNavigate(Section.Admin) } },
                ),
            )
        }
        // No tone is passed here, so TeddCommand's default applies.
        add(
            TeddCommand(
                title = "Aller à Sauvegarde et synchro",
                section = "Aller à",
                icon = "settings",
                onRun = remember(onNavigate) { { onNavigate(Section.Backup) } },
            ),
        )
        add(
            TeddCommand(
                title = "Démarrer une session Focus",
                section = "Actions",
                icon = "play",
                tone = getModuleColor(Section.Focus),
                onRun = remember(onNavigate) { { onNavigate(Section.Focus) } },
            ),
        )
        add(
            TeddCommand(
                title = "Écrire une note",
                section = "Actions",
                icon = "edit",
                tone = getModuleColor(Section.Notes),
                onRun = remember(onNavigate) { { onNavigate(Section.Notes) } },
            ),
        )
        // The create request is recorded on NavIntent before the section switch, so it is already
        // set when the mind-map section is shown.
        add(
            TeddCommand(
                title = "Nouvelle carte heuristique",
                section = "Actions",
                icon = "mindmap",
                tone = getModuleColor(Section.MindMaps),
                onRun = remember(onNavigate) {
                    {
                        NavIntent.createMindMap()
                        onNavigate(Section.MindMaps)
                    }
                },
            ),
        )
        add(
            TeddCommand(
                title = "Ajouter une transaction",
                section = "Actions",
                icon = "plus",
                tone = getModuleColor(Section.Finance),
                onRun = remember(onNavigate) { { onNavigate(Section.Finance) } },
            ),
        )

        // Each objective becomes a result whose action records the objective id on NavIntent and
        // then switches section. remember is keyed on the objective so the lambda captures its
        // current id.
        objectives.forEach { objective ->
            add(
                TeddCommand(
                    title = objective.title,
                    section = "Résultats",
                    icon = "goals",
                    tone = getModuleColor(Section.Objectives),
                    badge = "Objectif",
                    onRun = remember(objective, onNavigate) {
                        {
                            NavIntent.openObjective(objective.id)
                            onNavigate(Section.Objectives)
                        }
                    },
                ),
            )
        }
        // Projects follow the same pattern, opening by project id in the Projects section.
        projects.forEach { project ->
            add(
                TeddCommand(
                    title = project.name,
                    section = "Résultats",
                    icon = "grid",
                    tone = getModuleColor(Section.Projects),
                    badge = "Projet",
                    onRun = remember(project, onNavigate) {
                        {
                            NavIntent.openProject(project.id)
                            onNavigate(Section.Projects)
                        }
                    },
                ),
            )
        }
        // Mind maps follow the same pattern, opening by mind-map id.
        mindMaps.forEach { mindMap ->
            add(
                TeddCommand(
                    title = mindMap.title,
                    section = "Résultats",
                    icon = "mindmap",
                    tone = getModuleColor(Section.MindMaps),
                    badge = "Carte heuristique",
                    onRun = remember(mindMap, onNavigate) {
                        {
                            NavIntent.openMindMap(mindMap.id)
                            onNavigate(Section.MindMaps)
                        }
                    },
                ),
            )
        }
        // A note's label is its title if it is non-blank. Otherwise it is the first body line cut
        // to 60 characters. For example, a null title with the body "Courses\nlait" gives
        // "Courses".
        notes.forEach { note ->
            val title = note.title?.takeIf { it.isNotBlank() }
                ?: note.body.lineSequence().firstOrNull()?.take(60).orEmpty()
            // A note with an empty body and no title yields "" and is left out. Running a note
            // entry only switches to Notes and opens no specific note.
            if (title.isBlank()) return@forEach
            add(
                TeddCommand(
                    title = title,
                    section = "Résultats",
                    icon = "notes",
                    tone = getModuleColor(Section.Notes),
                    badge = "Note",
                    onRun = remember(onNavigate) { { onNavigate(Section.Notes) } },
                ),
            )
        }
        // Tasks whose status is exactly "done" are excluded. For the rest, a parent_kind of
        // "project" goes to Projects, and any other value, null included, goes to Objectives; no
        // NavIntent is set for tasks.
        tasks.filter { it.status != "done" }.forEach { task ->
            add(
                TeddCommand(
                    title = task.title,
                    section = "Résultats",
                    icon = "check",
                    tone = getModuleColor(Section.Objectives),
                    badge = "Tâche",
                    onRun = remember(onNavigate, task) {
                        {
                            onNavigate(if (task.parent_kind == "project") Section.Projects else Section.Objectives)
                        }
                    },
                ),
            )
        }
    }
}
