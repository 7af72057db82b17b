package org.dortador.project.ui.settings

/** Règles pures du formulaire modèle : service, adresse, nom, fenêtre, diagnostic. */
object AssistantModelForm {
    const val WINDOW_MIN = 2048
    const val WINDOW_MAX = 131072

    /**
     * Entries with an empty url are never matched by address in serviceFor. They must be picked by
     * kind or by id.
     */
    val services = listOf(
        ModelService("mistral", "Mistral", "https://api.mistral.ai/v1", "openai", true, "mistral-small-latest", 32768),
        ModelService("openai", "OpenAI", "https://api.openai.com/v1", "openai", true, "gpt-4o-mini", 32768),
        ModelService("gemini", "Gemini", "https://generativelanguage.googleapis.com/v1beta/openai", "openai", true, "gemini-2.0-flash", 32768),
        ModelService("groq", "Groq", "https://api.groq.com/openai/v1", "openai", true, "llama-3.3-70b-versatile", 32768),
        ModelService("llama", "llama-server", "", "llama", false, "phi4-mini", 8192),
        ModelService("ollama", "Ollama", "", "openai", false, "qwen2.5:7b", 8192),
        ModelService("other", "Autre", "", "openai", false, "", 8192),
    )

    /** Le service d'une source enregistrée (adresse reconnue, sinon llama/Autre selon le moteur). */
    fun serviceFor(url: String, kind: String): ModelService =
        services.firstOrNull { it.url.isNotEmpty() && it.url == url.trimEnd('/') }
            ?: if (kind == "llama") services.first { it.id == "llama" }
            else services.first { it.id == "other" }

    /** Nom d'hôte d'une adresse http(s), sans port (ou crochets IPv6) ; "" si aucune adresse. */
    private fun hostOf(url: String): String {
        // An input without "://" gives an empty host. check then rejects it, and looksLocal
        // returns false.
        val afterScheme = url.trim().substringAfter("://", "")
        val authority = afterScheme.substringBefore('/')
        // Bracketed IPv6 keeps its inner colons, so "[::1]:8080" gives "::1". An unbracketed
        // authority is cut at its first colon.
        val host = if (authority.startsWith("[")) authority.substringAfter('[').substringBefore(']')
        else authority.substringBefore(':')
        return host.trim('[', ']').lowercase()
    }

    /** true si l'hôte est une adresse locale ou privée (ou mDNS `.local`). */
    fun looksLocal(url: String): Boolean {
        val h = hostOf(url)
        return h == "localhost" || h == "127.0.0.1" || h == "::1" || h.endsWith(".local") ||
            h.startsWith("10.") || h.startsWith("192.168.") ||
            Regex("""^172\.(1[6-9]|2[0-9]|3[01])\.""").containsMatchIn(h)
    }

    /** Première faute bloquante du formulaire, en clair ; null si tout est valide. */
    fun check(url: String, name: String, window: String): String? {
        val u = url.trim()
        // Rules are checked in order, and only the first failure is reported.
        return when {
            u.isEmpty() -> "L'adresse du service manque."
            !u.startsWith("http://") && !u.startsWith("https://") ->
                "L'adresse doit commencer par http:// ou https://."
            hostOf(u).isEmpty() -> "L'adresse n'a pas de nom d'hôte."
            name.isBlank() -> "Le nom du modèle manque."
            // A blank or non-numeric window gives null. Null fails too, as does anything outside
            // the inclusive range 2048..131072.
            window.trim().toIntOrNull()?.let { it in WINDOW_MIN..WINDOW_MAX } != true ->
                "La fenêtre de contexte doit être un nombre entre $WINDOW_MIN et $WINDOW_MAX."
            else -> null
        }
    }

    /** Message lisible du test d'un modèle, selon le code renvoyé par le serveur. */
    fun testMessage(ok: Boolean, latencyMs: Long?, code: String?): String =
        if (ok) {
            val took = latencyMs?.let { " en ${formatLatency(it)}" } ?: ""
            "Le modèle répond$took."
        } else when (code) {
            "model_blocked" -> "L'adresse n'est pas joignable depuis le serveur."
            "model_unavailable" -> "Le service ne répond pas."
            "model_unauthorized" -> "Le service refuse la clé."
            "model_quota" -> "Le quota du service est atteint."
            "model_not_found" -> "Le service ne connaît pas ce modèle : vérifie son nom."
            "rag_unavailable" -> "L'assistant est indisponible pour le moment."
            else -> "Le modèle a répondu une erreur."
        }

    /** Temps de réponse humain : "420 ms" ou "1.7 s". */
    private fun formatLatency(ms: Long): String =
        if (ms < 1000) "$ms ms" else "${(Math.rint(ms / 100.0).toLong()) / 10.0} s"
}
