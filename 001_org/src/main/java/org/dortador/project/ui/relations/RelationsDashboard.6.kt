package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import org.dortador.project.relations.RelationBoard
import org.dortador.project.relations.RelationScore
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

@Composable
private fun RowScope.relationsCountTile(board: RelationBoard) {
    // French keeps the singular for 0 and 1, so only a count above 1 reads "relations".
    StatTile(board.views.size.toString(), if (board.views.size > 1) "relations" else "relation")
}

@Composable
private fun RowScope.totalTile(board: RelationBoard) {
    StatTile(RelationScore.format(board.total), "note totale")
}

@Composable
private fun RowScope.trendTile(board: RelationBoard) {
    // The arrow, the signed number and the colour all come from board.trend, so they always agree;
    // the label fixes the window at 30 days.
    StatTile(
        trendArrow(board.trend) + " " + RelationScore.signed(board.trend),
        "sur 30 jours",
        trendColor(board.trend),
    )
}

/**
 * toInt() truncates rather than rounds, so a knowledge of 0.999 shows as "99 %".
 */
@Composable
private fun RowScope.knowledgeTile(board: RelationBoard) {
    // Share of what should be known, shown as a whole percentage
    StatTile((board.knowledge * 100).toInt().toString() + " %", "de ce qu'il faut savoir")
}

@Composable
private fun contactBlock(board: RelationBoard, ctx: RelCtx) {
    Block(
        "\u00c0 recontacter",
        "phone",
        "Tout le monde est dans son rythme.",
        board.toContact.isEmpty(),
    ) {
        contactBlockContent(board, ctx)
    }
}

@Composable
private fun birthdaysBlock(board: RelationBoard, ctx: RelCtx) {
    Block(
        "Anniversaires \u00b7 30 jours",
        "star",
        "Aucun anniversaire dans les 30 jours.",
        board.birthdays.isEmpty(),
    ) {
        birthdaysBlockContent(board, ctx)
    }
}

@Composable
private fun risingBlock(board: RelationBoard, ctx: RelCtx) {
    Block(
        "Montent",
        "trend",
        "Aucune relation n'a progress\u00e9 ce mois-ci.",
        board.rising.isEmpty(),
    ) {
        risingBlockContent(board, ctx)
    }
}

@Composable
private fun coolingBlock(board: RelationBoard, ctx: RelCtx) {
    Block(
        "Refroidissent",
        "arrow-down",
        "Aucune relation ne refroidit.",
        board.cooling.isEmpty(),
    ) {
        coolingBlockContent(board, ctx)
    }
}

@Composable
private fun neglectedBlock(board: RelationBoard, ctx: RelCtx) {
    Block(
        "Importantes mais n\u00e9glig\u00e9es",
        "alert",
        "Celles qui comptent le plus sont entretenues.",
        board.neglected.isEmpty(),
    ) {
        neglectedBlockContent(board, ctx)
    }
}

@Composable
private fun circlesBlock(board: RelationBoard) {
    // This is the only block with no empty state: the empty text is blank and the flag is always
    // false.
    Block("Par cercle", "users", "", false) {
        circlesBlockContent(board)
    }
}

@Composable
private fun toKnowBlock(board: RelationBoard, ctx: RelCtx) {
    Block(
        "\u00c0 mieux conna\u00eetre",
        "eye",
        "Tu connais bien celles qui comptent.",
        board.toKnow.isEmpty(),
    ) {
        toKnowBlockContent(board, ctx)
    }
}

@Composable
private fun faultsBlock(board: RelationBoard, ctx: RelCtx) {
    Block(
        "Fautes \u00e0 r\u00e9parer",
        "refresh",
        "Rien \u00e0 r\u00e9parer.",
        board.faults.isEmpty(),
    ) {
        faultsBlockContent(board, ctx)
    }
}

@Composable
private fun ColumnScope.statTileContent(value: String, color: Color, label: String) {
    // The value has no overflow setting, so text longer than one line is clipped, while the label
    // is cut with an ellipsis.
    Text(value, style = TeddType.title1.copy(fontSize = 26.sp), color = color, maxLines = 1)
    Text(label, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
