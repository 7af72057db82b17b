package org.dortador.project.ui.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valriza.db.Competence_family
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddFilterChip
import org.dortador.project.ui.TeddFilterRow
import org.dortador.project.ui.TeddTokens

// Vertical list of family filters: "all", one row per family with its competence count, and a button to add a family.
@Composable
fun FamiliesColumn(model: PortfolioModel){
    PfEyebrow("Familles", Modifier.padding(start = 10.dp, bottom = 6.dp))
    // A null selectedFamilyId means no family filter, so this row counts every competence.
    TeddFilterRow(
        label = "Toutes",
        on = model.selectedFamilyId == null,
        onClick = remember(model) { { model.selectedFamilyId = null } },
        count = model.competences.size,
        dot = {
            Box(Modifier.size(8.dp).background(W.tertiary, CircleShape))
        }
    )
    // Selection stores the family id. remember is keyed on both model and fam, so each row keeps a
    // stable click lambda that is replaced when the family changes. Each count scans every
    // competence, so cost grows with families times competences.
    model.families.forEach { fam: Competence_family ->
        TeddFilterRow(
            label = fam.name,
            on = model.selectedFamilyId == fam.id,
            onClick = remember(model, fam) { { model.selectedFamilyId = fam.id } },
            count = model.competences.count { it.family_id == fam.id },
            dot = {
                Box(Modifier.size(8.dp).background(parseHex(fam.color, TeddTokens.limeStrong), CircleShape))
            }
        )
    }
    // A null argument opens the editor for a new family, matching the button label.
    TeddButton(
        "Nouvelle famille",
        { model.editor = PortfolioEditor.Family(null) },
        Modifier.padding(top = 6.dp),
        TeddButtonKind.Ghost,
        TeddButtonSize.Sm,
        icon = "plus"
    )
}
// Horizontally scrolling row of family chips, ending with a chip that opens the family editor.
@Composable
fun FamilyChipsRow(model: PortfolioModel){
    // Scrolls so chips beyond the screen width stay reachable.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ){
        FamilyChip(
            label = "Toutes", color = null,
            on = model.selectedFamilyId == null,
            onClick = remember(model) { { model.selectedFamilyId = null } })
        // parseHex is given TeddTokens.limeStrong as the fallback colour for each family.
        model.families.forEach { fam ->
            FamilyChip(
                label = fam.name, color = parseHex(fam.color, TeddTokens.limeStrong),
                on = model.selectedFamilyId == fam.id,
                onClick = remember(model, fam) { { model.selectedFamilyId = fam.id } })
        }
        // This chip is an action, not a filter, so it is never shown as selected.
        TeddFilterChip(
            label = "Famille",
            on = false,
            onClick = remember(model) { { model.editor = PortfolioEditor.Family(null) } },
            leading = "plus"
        )
    }
}
/**
 * A null color leaves the chip without a leading tint, as the "Toutes" chip uses.
 */
@Composable
private fun FamilyChip(label: String, color: Color?, on: Boolean, onClick: () -> Unit){
    TeddFilterChip(
        label = label,
        on = on,
        onClick = onClick,
        leadingTint = color
    )
}
