package org.dortador.project.ui.admin

/** Un document local : type, id serveur, titre et id local (vide par défaut). */
data class LocalSource(val kind: String, val serverId: String, val title: String,
                       val localId: String = "")
