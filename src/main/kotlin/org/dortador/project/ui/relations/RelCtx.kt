package org.dortador.project.ui.relations

import com.valriza.db.Relation_vault
import org.dortador.project.relations.RelationBoard
import org.dortador.project.relations.RelationBook

/** Shared context threaded through the relations sub-views. */
class RelCtx(
    public val vault: Relation_vault,
    public val book: RelationBook,
    public val board: RelationBoard,
    public val model: RelationsModel,
    public val compact: Boolean,
    public val today: String,
    public val openPerson: (String) -> Unit,
    public val show: (RelSheetTarget) -> Unit,
)
