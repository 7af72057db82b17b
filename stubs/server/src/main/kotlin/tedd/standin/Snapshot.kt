/*
 * Replays the given envelopes in list order into per-id records, then builds one JSON object from
 * them: competences, finance, revisions, parcours, and a coherence array that is always empty.
 * Envelopes lacking a payload object or a data object are skipped, and unknown event types are
 * ignored. A later parcours declaration replaces the earlier one but carries over focus seconds
 * for steps with the same code. Completed leaves form one id set shared by every parcours. A
 * card's interval doubles with each box, so box 3 gives 4 days. Hours before the next level round
 * remaining minutes up, so 61 minutes gives 2.
 */
package tedd.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The core snapshot, replayed from a user's journal in offset order: competences (time, sessions,
 * target, level from the parcours), parcours (steps, leaves done, focus time), finance totals and
 * flashcard revisions (Leitner boxes). Keys are the ones the program's CoreSnapshot reads.
 */
object CoreSnapshot {
    private const val DAY_MS = 86_400_000L

    private class Competence(val id: String) {
        var nom = ""; var categorie = ""; var secondes = 0L; var sessions = 0L; var cible: Long? = null
        val explications = mutableListOf<String>()
    }
    private class Leaf(val id: String, val minutes: Long)
    private class Step(val code: String, val titre: String, val genre: String, val palier: String?, val leaves: List<Leaf>) {
        var secondes = 0L
    }
    private class Parcours(val competenceId: String, val titre: String, val steps: List<Step>)
    private class Card(val id: String, val competenceId: String) {
        var box = 1; var last = 0L; var revisions = 0L; var oublis = 0L
    }

    private fun JsonObject.text(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""
    private fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.dbl(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull

    fun of(envelopes: List<JsonObject>): JsonObject {
        val competences = linkedMapOf<String, Competence>()
        val parcours = linkedMapOf<String, Parcours>()
        val done = mutableSetOf<String>()
        val expenses = linkedMapOf<String, Triple<Double, String, Boolean>>()
        val cards = linkedMapOf<String, Card>()
        fun comp(id: String) = competences.getOrPut(id) { Competence(id) }

        for (env in envelopes) {
            val payload = env["payload"] as? JsonObject ?: continue
            val d = payload["data"] as? JsonObject ?: continue
            val at = env.num("timestamp_ms") ?: 0L
            when (payload.text("type")) {
                "CompetenceCreated" -> comp(d.text("id")).apply { nom = d.text("nom"); categorie = d.text("categorie") }
                "CompetenceTargetSet" -> comp(d.text("id")).cible = d.num("heures_cible")
                "FocusCompleted" -> {
                    val c = comp(d.text("competence_id"))
                    c.secondes += d.num("duree_secondes") ?: 0L
                    c.sessions += 1
                    d.text("auto_explication").takeIf { it.isNotBlank() }?.let { c.explications += it }
                    val leaf = d.text("feuille_id")
                    if (leaf.isNotEmpty()) {
                        parcours[c.id]?.steps?.firstOrNull { s -> s.leaves.any { it.id == leaf } }?.let {
                            it.secondes += d.num("duree_secondes") ?: 0L
                        }
                    }
                }
                "ParcoursDeclared" -> {
                    val steps = (d["etapes"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { s ->
                        Step(
                            s.text("code"), s.text("titre"), s.text("genre").ifEmpty { "module" },
                            (s["palier"] as? JsonPrimitive)?.contentOrNull,
                            (s["feuilles"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
                                .map { Leaf(it.text("id"), it.num("minutes") ?: 1L) },
                        )
                    }
                    val id = d.text("competence_id")
                    // A new declaration keeps the focus time of the steps it keeps.
                    val before = parcours[id]?.steps?.associateBy { it.code }.orEmpty()
                    steps.forEach { s -> before[s.code]?.let { s.secondes = it.secondes } }
                    parcours[id] = Parcours(id, d.text("titre"), steps)
                    comp(id)
                }
                "ParcoursLeafCompleted" -> done += d.text("feuille_id")
                "ParcoursLeafReopened" -> done -= d.text("feuille_id")
                "ExpenseLogged" -> expenses[d.text("id")] =
                    Triple(d.dbl("montant") ?: 0.0, d.text("categorie"), d.text("decision") == "rationnelle")
                "FlashcardReviewed" -> {
                    val card = cards.getOrPut(d.text("carte_id")) { Card(d.text("carte_id"), d.text("competence_id")) }
                    card.revisions++
                    card.last = at
                    if (d.bool("reussie") == true) card.box = (card.box + 1).coerceAtMost(5) else { card.box = 1; card.oublis++ }
                }
            }
        }

        val parcoursJson = buildJsonObject {
            for (p in parcours.values) put(p.competenceId, parcoursObject(p, done))
        }
        return buildJsonObject {
            put("competences", buildJsonObject {
                for (c in competences.values) {
                    val p = parcours[c.id]
                    val reached = p?.steps?.filter { s -> s.leaves.isNotEmpty() && s.leaves.all { it.id in done } }?.lastOrNull { it.palier != null }?.palier
                    val next = p?.steps?.firstOrNull { s -> s.palier != null && !s.leaves.all { it.id in done } }
                    put(c.id, buildJsonObject {
                        put("id", c.id); put("nom", c.nom); put("categorie", c.categorie)
                        put("temps_cumule_secondes", c.secondes); put("sessions", c.sessions)
                        put("heures_cible", c.cible)
                        put("palier", reached ?: "DEBUTANT")
                        put("palier_suivant", next?.palier)
                        put("heures_avant_palier_suivant", next?.let { n ->
                            val upTo = p.steps.subList(0, p.steps.indexOf(n) + 1)
                            val left = upTo.sumOf { s -> s.leaves.filter { it.id !in done }.sumOf { it.minutes } }
                            (left + 59) / 60
                        })
                        put("auto_explications", buildJsonArray { c.explications.takeLast(20).forEach { add(JsonPrimitive(it)) } })
                    })
                }
            })
            put("finance", buildJsonObject {
                put("total_depense", expenses.values.sumOf { it.first })
                put("total_decisions", expenses.size)
                put("decisions_rationnelles", expenses.values.count { it.third })
                put("depenses_par_categorie", buildJsonObject {
                    expenses.values.groupBy { it.second }.forEach { (k, v) -> put(k, v.sumOf { it.first }) }
                })
            })
            put("revisions", buildJsonObject {
                for (c in cards.values) {
                    val interval = 1 shl (c.box - 1)
                    put(c.id, buildJsonObject {
                        put("id", c.id); put("competence_id", c.competenceId); put("case", c.box)
                        put("intervalle_jours", interval); put("derniere_revision_ms", c.last)
                        put("prochaine_revision_ms", c.last + interval * DAY_MS)
                        put("revisions", c.revisions); put("oublis", c.oublis)
                    })
                }
            })
            put("parcours", parcoursJson)
            put("coherence", JsonArray(emptyList()))
        }
    }

    private fun parcoursObject(p: Parcours, done: Set<String>): JsonObject {
        val planned = p.steps.sumOf { s -> s.leaves.sumOf { it.minutes } }
        val made = p.steps.sumOf { s -> s.leaves.filter { it.id in done }.sumOf { it.minutes } }
        val current = p.steps.firstOrNull { s -> !s.leaves.all { it.id in done } || s.leaves.isEmpty() }
        return buildJsonObject {
            put("competence_id", p.competenceId); put("titre", p.titre)
            put("etapes", buildJsonArray {
                for (s in p.steps) add(buildJsonObject {
                    put("code", s.code); put("titre", s.titre); put("genre", s.genre); put("palier", s.palier)
                    put("minutes_prevues", s.leaves.sumOf { it.minutes })
                    put("minutes_faites", s.leaves.filter { it.id in done }.sumOf { it.minutes })
                    put("feuilles_faites", s.leaves.count { it.id in done }.toLong())
                    put("feuilles_total", s.leaves.size.toLong())
                    put("secondes_focus", s.secondes)
                    put("terminee", s.leaves.isNotEmpty() && s.leaves.all { it.id in done })
                })
            })
            put("etape_courante", current?.code)
            put("prochaine_feuille", current?.leaves?.firstOrNull { it.id !in done }?.id)
            put("palier_atteint", p.steps.filter { s -> s.leaves.isNotEmpty() && s.leaves.all { it.id in done } }.lastOrNull { it.palier != null }?.palier)
            put("minutes_prevues", planned); put("minutes_faites", made)
            put("secondes_focus", p.steps.sumOf { it.secondes })
            put("pourcentage", if (planned == 0L) 0 else (made * 100 / planned).toInt())
        }
    }
}
