package org.dortador.project.ui.admin

/** Le message montré quand une mise en ligne échoue, d'après celui du serveur. */
fun publishError(message: String): String = "Publication impossible : $message"
