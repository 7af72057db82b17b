package org.dortador.project.relations

/**
 * Regroupe les réponses déverrouillées en savoir, en ne comptant que les réponses non vides.
 */
internal fun knowledgeOf(answers: List<Opened<AnswerData>>): Knowledge {
    // A question counts once, even with several non-blank answers.
    val filled = answers
        .filter { it.data.answer.isNotBlank() }
        .map { it.data.question }
        .toSet()
    // Custom questions add to the total even when their answer is blank.
    val custom = answers
        .map { it.data.question }
        .filter(RelationQuestions::isCustom)
        .toSet()
    return Knowledge(
        filled = filled.size,
        total = RelationQuestions.all.size + custom.size,
    )
}
