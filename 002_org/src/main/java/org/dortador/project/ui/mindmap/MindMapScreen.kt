package org.dortador.project.ui.mindmap

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.LocalTeddColors
import org.dortador.project.ui.PaneSpec
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.settings.rememberSettingsDrawer

private val NODE_PANE = PaneSpec("mindmap.node", 320.dp, 260.dp, 560.dp)

// Map templates: title, subtitle and the branches created with the map.
private val TEMPLATES: List<Triple<String, String, List<String>>> = listOf(
    Triple("Sujet de cours", "Un cours", listOf("Notions clés", "Exemples", "Questions", "À réviser")),
    Triple("Livre", "Un livre", listOf("Idée centrale", "Arguments", "Citations", "Ce que j'en fais")),
    Triple("Projet", "Un projet", listOf("Objectif", "Étapes", "Risques", "Ressources")),
)

@Composable
fun MindMapScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val model = rememberMindMapModel(repos)
    val snackbar = remember { TeddSnackbarState() }
    val drawer = rememberSettingsDrawer()
    val camera = rememberMindMapCamera()
    // Follows the open map's colour and receives null while no map is loaded.
    val palette = rememberMindMapPalette(model.map?.color)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val typo = TeddType.body
    val colors = LocalTeddColors.current
    val ink = TeddTokens.ink
    val onAction = TeddTokens.onAction
    val action = TeddTokens.action
    val bg = TeddTokens.bg
    val lime = TeddTokens.lime
    // Rebuilt only when measurer, density, palette or colors change; the typography and token
    // colours are captured when it is built and are not keys.
    val painter = remember(measurer, density, palette, colors) {
        MindMapPainter(
            measurer = measurer,
            density = density,
            bodyStyle = typo,
            palette = palette,
            onColor = ink,
            selectionColor = onAction,
            markColor = action,
            guideColor = bg,
            reorderColor = lime,
        )
    }
    // The node the user asked to delete — held until they confirm in the dialog.
    val pendingDelete = remember { mutableStateOf<String?>(null) }
    // Remembered so the content receives the same lambda until onNavigate or model changes.
    val openSource = remember(onNavigate, model) { { kind: String, id: String -> openSourceAction(onNavigate, model, kind, id) } }
    // Only records the node in pendingDelete; nothing is removed until the dialog confirms.
    val requestDelete = remember(model) { { id: String -> requestDeleteAction(model, pendingDelete, snackbar, id) } }

    WithWindowClass(modifier.fillMaxSize()) { windowClass ->
        mindMapContent(
            drawer = drawer,
            onNavigate = onNavigate,
            model = model,
            camera = camera,
            painter = painter,
            snackbar = snackbar,
            openSource = openSource,
            requestDelete = requestDelete,
            windowClass = windowClass,
        )
    }

    if (model.creating) {
        // Resetting the flag drops this branch, which removes the dialog.
        val closeCreate = remember(model) { { model.creating = false } }
        CreateMapDialog(model = model, onClose = closeCreate)
    }
    // The dialog stays up as long as an id is pending, and the deletion weight is recomputed on
    // each recomposition.
    pendingDelete.value?.let { id ->
        val deletionWeight = model.deletionWeight(id)
        val onConfirm = remember(model, id) {
            {
                // Clearing pendingDelete after deleteNode closes the dialog; the callback reports
                // the deletion through the snackbar.
                model.deleteNode(id) { deletion -> onNodeDeleted(snackbar, deletion) }
                pendingDelete.value = null
            }
        }
        val onCancel = remember { { pendingDelete.value = null } }
        ConfirmDeleteDialog(weight = deletionWeight, onConfirm = onConfirm, onClose = onCancel)
    }
}
