/*
 * Turns a plan into a Markdown sheet: a top heading from the trimmed competence, one sentence with
 * module and project counts and durations, then one section per entry of plan.steps in order,
 * written by the module or project extension onto the same StringBuilder. Optional texts that are
 * null or blank are left out together with their blank line. The result is trimmed, ends with one
 * newline and is cut to at most BODY_MAX characters.
 */
package org.dortador.project.parcours

/**
 * Rendu Markdown d'affichage d'un parcours : en-tête, résumé des durées,
 * puis chaque étape (module ou projet) dans l'ordre du plan.
 */
object ParcoursMarkdown {
    /** Taille maximale du texte rendu ; au-delà, la fiche est coupée. */
    const val BODY_MAX: Int = 100_000

    /**
     * Same text as the rendered top heading, without the Markdown heading marker.
     */
    fun title(plan: ParcoursPlan): String = "Parcours : ${plan.competence.trim()}"

    fun render(plan: ParcoursPlan): String {
        // trimEnd drops the blank line left by the last section, so the text ends with exactly one
        // newline.
        val out = buildString {
            appendLine("# Parcours : ${plan.competence.trim()}")
            appendLine()
            appendLine(
                "Formation en ${plan.modules.size} module(s) et ${plan.projects.size} projet(s), " +
                    "${minutes(plan.totalMinutes)} au total : ${minutes(plan.socleMinutes)} de socle, " +
                    "${minutes(plan.projectMinutes)} de projets.",
            )
            appendLine()
            for (step in plan.steps) {
                when (step) {
                    is ParcoursModulePlan -> module(step)
                    is ParcoursProjectPlan -> project(step)
                }
            }
        }.trimEnd() + "\n"
        // Past the limit, 40 characters are held back so the 17-character cut notice still fits
        // under BODY_MAX.
        return if (out.length <= BODY_MAX) out else out.take(BODY_MAX - 40).trimEnd() + "\n\n[fiche coupée]\n"
    }

    private fun StringBuilder.module(m: ParcoursModulePlan) {
        appendLine("## ${m.code} ${m.title} (module, ${minutes(m.minutes)})")
        appendLine()
        m.summary?.takeIf { it.isNotBlank() }?.let {
            appendLine(it.trim())
            appendLine()
        }
        for (o in m.objectives) {
            appendLine("### ${o.code} ${o.title}")
            appendLine()
            o.outcome?.takeIf { it.isNotBlank() }?.let {
                appendLine("Résultat attendu : ${it.trim()}")
                appendLine()
            }
            for (t in o.tasks) {
                appendLine("- ${t.code} ${t.title} (${minutes(t.minutes)})")
                for (mi in t.micros) {
                    // A kind missing from PARCOURS_KINDS shows only the duration, e.g. "(15 min)";
                    // micro durations stay in raw minutes, so 90 prints "90 min".
                    val kind = PARCOURS_KINDS[mi.kind]
                    append("  - ${mi.title} (${mi.minutes} min")
                    if (kind != null) append(", ${kind.lowercase()}")
                    appendLine(")")
                }
            }
            appendLine()
        }
    }

    private fun StringBuilder.project(p: ParcoursProjectPlan) {
        appendLine("## ${p.code} ${p.title} (projet, ${minutes(p.minutes)})")
        appendLine()
        p.context?.takeIf { it.isNotBlank() }?.let {
            appendLine(it.trim())
            appendLine()
        }
        p.levelName?.takeIf { it.isNotBlank() }?.let {
            append("Palier atteint : ${it.trim()}")
            // The level description is only shown after a non-blank level name.
            p.levelDesc?.takeIf { d -> d.isNotBlank() }?.let { d -> append(" — ${d.trim()}") }
            appendLine()
            appendLine()
        }
        if (p.deliverables.isNotEmpty()) {
            appendLine("Livrables :")
            for (d in p.deliverables) appendLine("- ${d.trim()}")
            appendLine()
        }
        if (p.actions.isNotEmpty()) {
            appendLine("Actions :")
            for (a in p.actions) {
                append("- ${a.code} ${a.title} (${minutes(a.minutes)})")
                a.deliverable?.takeIf { it.isNotBlank() }?.let { append(" — livrable : ${it.trim()}") }
                a.acceptance?.takeIf { it.isNotBlank() }?.let { append(" — critère : ${it.trim()}") }
                appendLine()
            }
            appendLine()
        }
    }

    /**
     * Examples: 0 or negative gives "0 min", 45 gives "45 min", 120 gives "2 h", 125 gives "2 h
     * 05".
     */
    private fun minutes(min: Int): String {
        if (min <= 0) return "0 min"
        if (min < 60) return "$min min"
        return if (min % 60 == 0) "${min / 60} h" else "${min / 60} h ${(min % 60).toString().padStart(2, '0')}"
    }
}
