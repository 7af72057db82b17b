package org.dortador.project.ui.admin

import org.dortador.project.db.TeddRepositories
import org.dortador.project.sync.ServerIds

/**
 * Les contenus de l'appareil qu'on peut publier : les notes et les pièces du portfolio non
 * effacées, avec l'id que le serveur leur connaît (celui que la synchro lui envoie).
 */
fun TeddRepositories?.loadLocalSources(): List<LocalSource> {
    val db = this?.db ?: return emptyList()
    fun serverId(local: String) = if (ServerIds.isUuid(local)) local.lowercase() else ServerIds.derive(local)
    val notes = db.noteQueries.selectAll().executeAsList().filter { it.is_deleted == 0L }
        .map { LocalSource("note", serverId(it.id), (it.title ?: "").ifBlank { "Sans titre" }, it.id) }
    val pieces = db.portfolioPieceQueries.selectAll().executeAsList().filter { it.is_deleted == 0L }
        .map { LocalSource("portfolio_piece", serverId(it.id), it.title, it.id) }
    return notes + pieces
}
