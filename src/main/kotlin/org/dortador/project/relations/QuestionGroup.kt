package org.dortador.project.relations

/** Des questions regroupées sous un titre. */
class QuestionGroup(val title: String, val questions: List<Question>)
