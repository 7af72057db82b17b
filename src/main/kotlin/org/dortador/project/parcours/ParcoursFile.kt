/*
 * Turns the text of a parcours JSON file into either a ParcoursParse.Failed carrying every error
 * message, or a ParcoursParse.Ok holding a ParcoursPlan and its warnings. parse reads the
 * competence name and the ordered step list, then sends each step to parseModule or parseProject;
 * parseModule descends through objectives and tasks down to parseMicro. Every helper appends to
 * the same two mutable lists, errors and warnings, and drops the faulty element instead of
 * stopping. So one run reports all problems at once, and any single error still makes the whole
 * parse fail. Declared durations are only compared with computed ones and produce warnings.
 */
package org.dortador.project.parcours

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** Types de micros et bornes de minutes. */
val PARCOURS_KINDS: Map<String, String> = linkedMapOf(
    "th" to "Théorie",
    "pr" to "Pratique",
    "at" to "Autonomie",
    "ev" to "Évaluation",
)

/**
 * Inclusive bounds for one micro's minutes; a micro outside them still loads and only raises a
 * warning in parseMicro.
 */
const val PARCOURS_MICRO_MIN = 5
const val PARCOURS_MICRO_MAX = 20


/**
 * Lecture du format "parcours.json". Ignore les champs qu'il ne connaît pas, accepte les objets
 * parallèles `items` + `ordre` en plus du tableau `parcours` ordonné, cherche le palier d'un projet
 * dans `paliers` quand il n'est pas sur l'objet. Une durée micro hors 5-20 min n'est jamais une
 * erreur, seulement un avertissement.
 */
object ParcoursFile {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun parse(text: String): ParcoursParse {
        val root = try {
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            // Only the first line of the exception message goes into the error; a message-less
            // exception leaves the detail empty.
            val detail = e.message?.lineSequence()?.firstOrNull().orEmpty()
            return ParcoursParse.Failed(listOf("Le fichier n'est pas un JSON lisible : $detail"))
        }

        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        val meta = root["meta"]?.asObjectOrNull()
        // A top-level competence wins over meta.competence; a missing one is recorded, but parsing
        // goes on so that later errors are reported too.
        val competence = (root.str("competence") ?: meta?.str("competence"))?.trim().orEmpty()
        if (competence.isEmpty()) {
            errors += "Le nom de la compétence manque (« competence » ou « meta.competence »)."
        }

        // Étapes dans l'ordre annoncé.
        val rawSteps: List<Pair<String, JsonObject>> = when {
            // Array form: each element must be an object with "id" or "code"; bad elements are
            // reported by their 1-based position and dropped.
            root["parcours"] is JsonArray -> root["parcours"]!!.jsonArray.mapIndexedNotNull { i, el ->
                val obj = el.asObjectOrNull()
                if (obj == null) {
                    errors += "L'étape n° ${i + 1} n'est pas un objet."
                    null
                } else {
                    val code = obj.str("id") ?: obj.str("code")
                    if (code == null) {
                        errors += "L'étape n° ${i + 1} n'a pas d'identifiant."
                        null
                    } else {
                        code to obj
                    }
                }
            }
            root["items"] is JsonObject -> {
                val items = root["items"]!!.jsonObject
                // Non-string entries in ordre are skipped; without ordre, the keys of items give
                // the order.
                val order = root["ordre"]?.asArrayOrNull()?.mapNotNull { it.asStringOrNull() }
                    ?: items.keys.toList()
                // Only an absent ordre warns; an ordre that is present but not an array silently
                // falls back to the keys of items.
                if (root["ordre"] == null) {
                    warnings += "Aucun « ordre » : les étapes suivent l'ordre du fichier."
                }
                order.filter { it !in items }.let { missing ->
                    if (missing.isNotEmpty()) {
                        errors += "Codes dans « ordre » sans étape correspondante : ${missing.joinToString(", ")}."
                    }
                }
                // Steps left out of ordre are not an error: they are just dropped, and a warning
                // lists them.
                items.keys.filter { it !in order }.let { orphans ->
                    if (orphans.isNotEmpty()) {
                        warnings += "Étapes absentes de « ordre », ignorées : ${orphans.joinToString(", ")}."
                    }
                }
                // An ordre code whose items entry is not an object is dropped here without any
                // message.
                order.mapNotNull { code -> items[code]?.asObjectOrNull()?.let { code to it } }
            }
            else -> {
                errors += "Aucune étape : il faut « parcours » (liste) ou « items » + « ordre »."
                emptyList()
            }
        }

        val paliers = root["paliers"]?.asObjectOrNull()
        val seen = LinkedHashSet<String>()
        // The first occurrence of a code is kept and each later duplicate is reported as an error;
        // insertion order keeps the steps in declared order.
        val steps = rawSteps.mapNotNull { (code, obj) ->
            if (!seen.add(code)) {
                errors += "Le code « $code » apparaît deux fois."
                return@mapNotNull null
            }
            val titre = obj.str("titre") ?: obj.str("title")
            if (titre == null) {
                errors += "L'étape $code n'a pas de titre."
                return@mapNotNull null
            }
            val kind = obj.str("kind") ?: obj.str("genre")
            // An explicit kind decides; otherwise a step counts as a project if it has "actions"
            // or its code starts with an uppercase P. For example, "P2" with no kind is a project
            // and "M1" is a module.
            val isProject = when (kind) {
                "projet", "project" -> true
                "module" -> false
                else -> obj["actions"] != null || code.startsWith("P")
            }
            if (isProject) {
                // The paliers entry with the same code is used only when the project object lacks
                // its own niveau or desc.
                parseProject(code, titre, obj, paliers?.get(code)?.asObjectOrNull(), errors, warnings)
            } else {
                parseModule(code, titre, obj, errors, warnings)
            }
        }

        // This generic error is added only when no earlier error already explains the empty
        // result.
        if (steps.isEmpty() && errors.isEmpty()) {
            errors += "Le parcours ne contient aucune étape."
        }
        // Any error, even in a single micro, fails the whole parse, and the warnings gathered so
        // far are not returned.
        if (errors.isNotEmpty()) return ParcoursParse.Failed(errors)

        val plan = ParcoursPlan(
            slug = root.str("slug") ?: meta?.str("slug"),
            competence = competence,
            steps = steps,
            warnings = warnings,
        )
        // checkTotals needs the built plan to get its computed total, so it runs after
        // construction and appends to the same list.
        checkTotals(plan, meta, warnings)
        // The copy replaces the list given to the constructor with a snapshot, so the returned
        // plan also carries the total warning.
        return ParcoursParse.Ok(plan.copy(warnings = warnings.toList()))
    }

    private fun parseModule(
        code: String, titre: String, obj: JsonObject,
        errors: MutableList<String>, warnings: MutableList<String>,
    ): ParcoursModulePlan? {
        // The chain is objectifs, taches, then micro or micros; a missing or non-array level is an
        // error and drops that element with all its children.
        val objectifs = obj["objectifs"]?.asArrayOrNull() ?: run {
            errors += "Le module $code n'a pas d'« objectifs »."
            return null
        }
        val objectives = objectifs.mapIndexedNotNull { i, oel ->
            val o = oel.asObjectOrNull() ?: run {
                errors += "$code : l'objectif n° ${i + 1} n'est pas un objet."
                return@mapIndexedNotNull null
            }
            // A missing id is derived from the parent and the 1-based position, so module M1 gets
            // objective M1.2, and that objective's third task is M1.2.3.
            val oid = o.str("id") ?: "$code.${i + 1}"
            val otitre = o.str("titre") ?: run {
                errors += "L'objectif $oid n'a pas de titre."
                return@mapIndexedNotNull null
            }
            val taches = o["taches"]?.asArrayOrNull() ?: run {
                errors += "L'objectif $oid n'a pas de « taches »."
                return@mapIndexedNotNull null
            }
            val tasks = taches.mapIndexedNotNull { j, tel ->
                val t = tel.asObjectOrNull() ?: run {
                    errors += "$oid : la tâche n° ${j + 1} n'est pas un objet."
                    return@mapIndexedNotNull null
                }
                val tid = t.str("id") ?: "$oid.${j + 1}"
                val ttitre = t.str("titre") ?: run {
                    errors += "La tâche $tid n'a pas de titre."
                    return@mapIndexedNotNull null
                }
                val micro = t["micro"]?.asArrayOrNull() ?: t["micros"]?.asArrayOrNull() ?: run {
                    errors += "La tâche $tid n'a pas de « micro »."
                    return@mapIndexedNotNull null
                }
                // Invalid micros are dropped, so the task keeps only its valid micros while the
                // error list makes the parse fail.
                val micros = micro.mapIndexedNotNull { k, mel -> parseMicro(tid, k, mel, errors, warnings) }
                ParcoursTaskPlan(tid, ttitre, micros).also { task ->
                    checkMinutes("La tâche $tid", t, task.minutes, warnings)
                }
            }
            ParcoursObjectivePlan(oid, otitre, o.str("resultat") ?: o.str("outcome"), tasks).also { objectif ->
                checkMinutes("L'objectif $oid", o, objectif.minutes, warnings)
            }
        }
        return ParcoursModulePlan(code, titre, obj.str("resume") ?: obj.str("summary"), objectives).also { module ->
            checkMinutes("Le module $code", obj, module.minutes, warnings)
        }
    }

    /** Micro au format court (tableau [titre, min, nature]) ou objet. */
    private fun parseMicro(
        taskCode: String, index: Int, el: JsonElement,
        errors: MutableList<String>, warnings: MutableList<String>,
    ): ParcoursMicroPlan? {
        val label = "$taskCode, micro n° ${index + 1}"
        // Array form is read by position, so [title, minutes] leaves the nature null; any other
        // JSON value gives three nulls and fails on the title check.
        val (titre, min, kind) = when (el) {
            is JsonArray -> Triple(
                el.getOrNull(0)?.asStringOrNull(),
                el.getOrNull(1)?.asIntOrNull(),
                el.getOrNull(2)?.asStringOrNull(),
            )
            is JsonObject -> Triple(
                el.str("titre") ?: el.str("title"),
                el["min"]?.asIntOrNull() ?: el["minutes"]?.asIntOrNull(),
                el.str("type") ?: el.str("kind"),
            )
            else -> Triple(null, null, null)
        }
        val microTitre = titre
        // The array form's title is not trimmed yet, so a blank check is needed here and the trim
        // happens at construction.
        if (microTitre.isNullOrBlank()) {
            errors += "$label : titre manquant."
            return null
        }
        val minutes = min
        // Zero or negative minutes are errors, while any positive value outside 5 to 20 is kept
        // with a warning: 3 warns, and 0 rejects the micro.
        if (minutes == null || minutes <= 0) {
            errors += "$label : durée manquante ou nulle."
            return null
        }
        if (minutes !in PARCOURS_MICRO_MIN..PARCOURS_MICRO_MAX) {
            warnings += "$label : $minutes min, hors de la fourchette 5 à 20 min."
        }
        // The nature is trimmed and lowercased, so " TH " becomes "th"; a missing or empty nature
        // defaults to "pr", and an unknown one is kept as written after a warning.
        val k = kind?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: "pr"
        if (k !in PARCOURS_KINDS) {
            warnings += "$label : nature « $k » inconnue (attendu : ${PARCOURS_KINDS.keys.joinToString(", ")})."
        }
        return ParcoursMicroPlan(microTitre.trim(), minutes, k)
    }

    private fun parseProject(
        code: String, titre: String, obj: JsonObject, palierExterne: JsonObject?,
        errors: MutableList<String>, warnings: MutableList<String>,
    ): ParcoursProjectPlan? {
        val actions = obj["actions"]?.asArrayOrNull() ?: run {
            errors += "Le projet $code n'a pas d'« actions »."
            return null
        }
        val plan = actions.mapIndexedNotNull { i, ael ->
            val a = ael.asObjectOrNull() ?: run {
                errors += "$code : l'action n° ${i + 1} n'est pas un objet."
                return@mapIndexedNotNull null
            }
            // Default action ids drop the project code's first character, so the second action of
            // P3 becomes A3.2.
            val aid = a.str("id") ?: "A${code.drop(1)}.${i + 1}"
            val atitre = a.str("titre") ?: run {
                errors += "L'action $aid n'a pas de titre."
                return@mapIndexedNotNull null
            }
            val amin = a["min"]?.asIntOrNull() ?: a["minutes"]?.asIntOrNull() ?: run {
                errors += "L'action $aid n'a pas de durée."
                return@mapIndexedNotNull null
            }
            ParcoursActionPlan(aid, atitre, amin, a.str("livrable") ?: a.str("deliverable"), a.str("critere") ?: a.str("acceptance"))
        }
        // Entries in livrables that are not strings or are blank after trimming are silently left
        // out.
        val livrables = obj["livrables"]?.asArrayOrNull()?.mapNotNull { it.asStringOrNull()?.trim()?.takeIf(String::isNotEmpty) }.orEmpty()
        // The project's own niveau and desc take precedence over the matching paliers entry; with
        // neither, there is only a warning.
        val niveau = obj.str("niveau") ?: palierExterne?.str("niveau")
        val niveauDesc = obj.str("desc") ?: obj.str("niveau_desc") ?: palierExterne?.str("desc")
        if (niveau == null) {
            warnings += "Le projet $code n'annonce pas de palier (« niveau »)."
        }
        return ParcoursProjectPlan(code, titre, obj.str("contexte") ?: obj.str("context"), livrables, niveau, niveauDesc, plan).also { projet ->
            checkMinutes("Le projet $code", obj, projet.minutes, warnings)
        }
    }

    /** Une « min » déclarée qui ne colle pas à la somme des enfants : on garde la somme, on le dit. */
    private fun checkMinutes(label: String, obj: JsonObject, computed: Int, warnings: MutableList<String>) {
        // Only the "min" key is compared, not "minutes"; when there is no usable number, nothing
        // is checked.
        val declared = obj["min"]?.asIntOrNull() ?: return
        if (declared != computed) {
            warnings += "$label annonce $declared min, ses enfants font $computed min ; on retient $computed."
        }
    }

    /** Total « meta.total_min » déclaré comparé à la durée calculée du parcours. */
    private fun checkTotals(plan: ParcoursPlan, meta: JsonObject?, warnings: MutableList<String>) {
        // Without meta or a numeric total_min, there is no comparison at all.
        val total = meta?.get("total_min")?.asIntOrNull() ?: return
        if (total != plan.totalMinutes) {
            warnings += "meta.total_min annonce $total min, le parcours en fait ${plan.totalMinutes} ; on retient ${plan.totalMinutes}."
        }
    }

    /**
     * Values are trimmed, and a whitespace-only string counts as absent; a numeric primitive comes
     * back as its text, so an id of 3 gives "3".
     */
    private fun JsonObject.str(key: String): String? =
        this[key]?.asStringOrNull()?.trim()?.takeIf(String::isNotEmpty)

    private fun JsonElement.asObjectOrNull(): JsonObject? = this as? JsonObject
    private fun JsonElement.asArrayOrNull(): JsonArray? = this as? JsonArray
    /**
     * JsonNull is excluded, so a literal null behaves like a missing key.
     */
    private fun JsonElement.asStringOrNull(): String? =
        (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    /**
     * Numbers and numeric strings both go through doubleOrNull and are truncated, so 7.9 and "12"
     * give 7 and 12; booleans and other text give null.
     */
    private fun JsonElement.asIntOrNull(): Int? =
        (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { prim ->
            prim.doubleOrNull?.toInt() ?: prim.contentOrNull?.trim()?.toIntOrNull()
        }
}
