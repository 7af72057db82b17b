package org.dortador.project.vault

/**
 * Étiquettes de format d'un contenu de coffre ([VaultEntry.content]).
 * Identifiées par une [key] stable et affichées sous un [label].
 */
enum class VaultFormat(val key: String, val label: String) {
    Text("text", "Texte"),
    Json("json", "JSON"),
    Sql("sql", "SQL"),
    Shell("shell", "Shell"),
    Yaml("yaml", "YAML"),
    Env("env", ".env");

    companion object {
        /** Clé stable → format ; texte brut si la clé est inconnue. */
        fun of(key: String): VaultFormat = entries.firstOrNull { it.key == key } ?: Text

        // SQL_START porte sur la première ligne significative ; ENV_LINE et
        // YAML_LINE sont testées ligne par ligne.
        private val SQL_START = Regex(
            "^(select|insert|update|delete|create|alter|drop|with|grant|begin|explain)\\b",
            RegexOption.IGNORE_CASE,
        )
        private val ENV_LINE = Regex("^[A-Z][A-Z0-9_]*=.*")
        private val YAML_LINE = Regex("^[A-Za-z_][\\w-]*:(\\s.*)?$")

        /**
         * Devine le format d'un contenu à partir du contenu lui-même. Les lignes
         * vides et celles commençant par « # » ou « -- » sont ignorées ; à défaut
         * de signal reconnu, le résultat est [Text].
         */
        fun guess(text: String): VaultFormat {
            val t = text.trim()
            if (t.isEmpty()) return Text

            val lines = t.lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("--") }
            // Only comment lines left gives Text.
            val first = lines.firstOrNull() ?: return Text

            // Branch order breaks ties. The YAML threshold uses integer division: with 4 lines, 4
            // * 2 / 3 = 2 matching lines suffice.
            return when {
                (t.startsWith("{") && t.endsWith("}")) || (t.startsWith("[") && t.endsWith("]")) -> Json
                SQL_START.containsMatchIn(first) -> Sql
                // The shebang is checked on t because lines starting with "#" were dropped from
                // first.
                t.startsWith("#!") || first.startsWith("$ ") || first.startsWith("sudo ") -> Shell
                lines.all { ENV_LINE.matches(it) } -> Env
                // YAML si au moins deux tiers des lignes ressemblent à « clé: » ou « - élément ».
                lines.size > 1 && (
                    lines.count { YAML_LINE.matches(it) || it.startsWith("- ") } >= lines.size * 2 / 3
                    ) -> Yaml
                else -> Text
            }
        }
    }
}
