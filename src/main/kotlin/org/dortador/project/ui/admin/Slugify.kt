package org.dortador.project.ui.admin

import java.text.Normalizer

/**
 * Adresse d'une page tirée d'un titre : minuscules sans accents, chaque suite d'autres signes
 * devient un tiret, sans tiret au début ni à la fin ("Été 2026 !" -> "ete-2026").
 */
fun slugify(text: String): String =
    Normalizer.normalize(text.trim().lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .replace("œ", "oe").replace("æ", "ae")
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim('-')
