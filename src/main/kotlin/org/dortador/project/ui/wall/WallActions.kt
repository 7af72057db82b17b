/*
 * Groups five wall callbacks; create and update receive a WallDraft, and pin receives a whole
 * Wall_card.
 */
package org.dortador.project.ui.wall

import com.valriza.db.Wall_card

class WallActions(
    val create: (WallDraft) -> Unit,
    val update: (String, WallDraft) -> Unit,
    val pin: (Wall_card) -> Unit,
    val delete: (String) -> Unit,
    val toTask: (String) -> Unit,
)
