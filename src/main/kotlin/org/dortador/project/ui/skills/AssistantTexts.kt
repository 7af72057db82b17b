package org.dortador.project.ui.skills

/** Texts shown by the assistant surface. Keyed by the server's stable vocabulary
 *  so wording stays in one place. */
object AssistantTexts {
    /**
     * The "invalid" message spells out this same 1 to 2 000 range, so change both together.
     */
    const val QUESTION_MAX = 2000

    /** Title the server gives a conversation before the first question is
     *  summarised — also the local fallback, so no "Untitled" reaches the UI. */
    const val UNTITLED = "Nouvelle conversation"

    /** A streaming bubble whose `token` frames stopped arriving for this long is
     *  treated as cut off. */
    const val STALE_MS = 5 * 60_000L

    /** Codes whose message should also open the settings. */
    private val SETTINGS_CODES = listOf(
        "no_model", "model_unauthorized",
        "model_not_found", "model_blocked",
        "model_quota", "model_unavailable",
    )

    /** Whether an error message is the one [errorMessage] gives for a settings-related code. */
    fun sendsToSettings(message: String): Boolean = SETTINGS_CODES.any { errorMessage(it) == message }

    /**
     * sendsToSettings matches on these exact strings, so a settings code's message must never
     * equal another code's message, or that other error would open the settings too. A null or
     * unknown code gets the same text as "rag_failed".
     */
    fun errorMessage(code: String?): String = when (code) {
        "offline" -> "Connecte-toi au serveur pour poser une question à l'assistant."
        "busy" -> "Une réponse est déjà en cours dans cette conversation. Attends sa fin, ou ouvre une autre conversation."
        "quota_exceeded" -> "Cette conversation a atteint 500 messages. Commence-en une autre."
        "conversation_refused" ->
            "La compétence a déjà 200 conversations. Supprimes-en une pour en ouvrir une autre."
        "no_ready_resource" -> "Aucune ressource n'est prête dans cette compétence. Ajoute un cours, un lien ou tes notes, puis attends qu'ils soient « Prête »."
        "model_not_found" -> "Le service ne connaît pas ce modèle. Vérifie son nom dans les réglages."
        "model_unauthorized" -> "Le service du modèle refuse ta clé. Vérifie-la dans les réglages."
        "model_blocked" -> "L'adresse du modèle n'est pas joignable depuis le serveur. Choisis un service en ligne, ou une adresse publique."
        "model_quota" -> "Le quota de ton service de modèle est atteint. Réessaie plus tard, ou change de modèle dans les réglages."
        "model_unavailable" -> "Le modèle ne répond pas. Réessaie dans un instant, ou vérifie son adresse dans les réglages."
        "model_failed" -> "Le modèle a répondu une erreur."
        "timeout" -> "L'assistant a mis trop de temps à répondre."
        "no_model" -> "Choisis d'abord le modèle de l'assistant dans les réglages : un service en ligne avec ta clé, ou ton propre serveur."
        "interrupted" -> "La réponse s'est interrompue."
        "stream_cut" -> "La réponse s'est interrompue."
        "unreachable" -> "Le serveur est injoignable. Vérifie ta connexion."
        "rag_failed" -> "L'assistant n'a pas pu répondre."
        "invalid" -> "La question doit faire de 1 à 2 000 caractères."
        "not_found" -> "Le serveur ne connaît pas cette conversation. Vérifie que l'appareil est connecté, puis réessaie."
        "too_many_requests" -> "Trop de questions d'un coup : réessaie dans une minute."
        "rag_unavailable" -> "L'assistant est indisponible pour le moment. Réessaie dans un instant."
        else -> "L'assistant n'a pas pu répondre."
    }

    /**
     * The red note a finished turn carries in the transcript — the message
     * itself, since errors are part of the conversation, not flashes.
     */
    fun noteFor(status: String, errorCode: String?): String? = when (status) {
        "failed" -> errorMessage(errorCode)
        "interrupted" -> "Réponse interrompue"
        // A turn still streaming at the server.
        "streaming" -> "Réponse en cours…"
        else -> null
    }

    /**
     * The message preview shown under the conversation title in the history —
     * markdown characters (`#`, `*`, `_`, `` ` ``, `>`) are stripped and the
     * whitespace collapsed, then the text is cut to [max] characters.
     */
    fun preview(text: String, max: Int = 110): String {
        // Markdown characters are removed before splitting, so "a # b" collapses to "a b".
        // "snake_case" becomes "snakecase". Blank input gives "".
        val flat = text
            .replace(Regex("[#*_`>]"), "")
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        // The cut keeps max characters and drops trailing spaces before adding "…", so the result
        // is at most max + 1 characters long. With max 5, "abcd efgh" becomes "abcd…".
        return if (flat.length <= max) flat else flat.take(max).trimEnd() + "…"
    }
}
