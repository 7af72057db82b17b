package org.dortador.project.ui.objectives

import com.valriza.db.Objective

// Default content type: every item gets a null content type.
internal object NullContentType : Function1<Objective?, Void?> {
    /**
     * Returns null for every input, including a null objective.
     */
    override fun invoke(it: Objective?): Nothing? = null
}
