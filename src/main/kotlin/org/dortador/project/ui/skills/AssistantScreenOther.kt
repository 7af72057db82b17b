/*
 * Provides two composable entry points: a full assistant screen that takes a close callback, and
 * an embeddable panel that can be given a conversation to open. Each passes all of its arguments,
 * in the same order, to a matching update function. It holds no state of its own.
 */
package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Written as an expression body, so its return type is inferred from assistantScreenUpdate. The
 * modifier defaults to a plain Modifier, so callers can omit it and the callee still receives one.
 */
@Composable
fun AssistantScreen(
    repos: TeddRepositories,
    skillId: String,
    skillName: String,
    compact: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) = assistantScreenUpdate(repos, skillId, skillName, compact, onClose, modifier)


/**
 * Panneau de l'assistant, à inclure dans une mise en page ; [openConversation]
 * propose la conversation à ouvrir.
 */
@Composable
fun AssistantPanel(
    repos: TeddRepositories,
    skillId: String,
    skillName: String,
    compact: Boolean,
    openConversation: String? = null,
) = assistantPanelUpdate(repos, skillId, skillName, compact, openConversation)
