/*
 * Decides when a spending entry must pass a need-versus-desire check, shows that check as a
 * full-screen dialog, and turns stored verdicts into a percentage. needsCartesianFilter uses the
 * larger of a quarter of the balance and 25 000 as the threshold: a balance of 200 000 gives 50
 * 000, while a balance of 40 000 or a negative one gives 25 000. The screen reports its outcome
 * only through onNeed, onMastered or onDismiss. rationalRate counts the verdict strings "need" and
 * "mastered".
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.valriza.db.Finance_category

import org.dortador.project.ui.DecisionOption
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddConsigne
import org.dortador.project.ui.TeddDecision
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Filtre cartésien minimal : un passage à l'achat n'est demandé qu'à partir de 25 000
 *  ou d'un quart du solde. Tout le reste s'enregistre sans discours. */
internal fun needsCartesianFilter(amount: Long, balance: Long): Boolean =
    amount >= maxOf(balance / 4, 25_000L)

/** Choix entre « Besoin réel » et « Désir que je maîtrise » (verdict need / mastered),
 *  ou enregistrement sans réponse. */
@Composable
internal fun CartesianFilterScreen(
    pending: PendingExpense,
    categories: List<Finance_category>,
    onNeed: () -> Unit,
    onMastered: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Null when no category has the pending id, and then the eyebrow leaves out the category
    // segment.
    val catName = categories.firstOrNull { it.id == pending.catId }?.name
    // Turning off the platform default width lets fillMaxSize on the content use the whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The eyebrow joins the formatted amount and the category name, when one is found, with "
        // · " separators.
        TeddConsigne(
            eyebrow = "Nouvelle dépense · ${fmtMoney(pending.amount, pending.currency, false)}" +
                (if (catName != null) " · $catName" else ""),
            text = "S'efforcer plutôt à se vaincre soi-même que la fortune, et à changer ses désirs que l'ordre du monde.",
            modifier = Modifier.fillMaxSize(),
        ) {
            // The dialog's own dismissal lets the user leave without choosing either option.
            TeddDecision(
                first = DecisionOption("Besoin réel", "nécessaire à ma vie ou à mon apprentissage"),
                second = DecisionOption("Désir que je maîtrise", "j'annule la dépense · décision réussie"),
                onFirst = onNeed,
                onSecond = onMastered,
                modifier = Modifier.fillMaxWidth(),
            )
            // This note appears under the two options and above the ghost button.
            Text(
                "Ce filtre n'apparaît que pour les dépenses majeures. Rien n'est jugé : " +
                    "le verdict sert au taux de décision du mois.",
                color = TeddTokens.inkMuted, style = TeddType.body,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp),
            )
            // This button calls the same onDismiss as closing the dialog, so the caller cannot
            // tell the two apart.
            TeddButton(
                text = "Enregistrer sans répondre",
                onClick = onDismiss,
                kind = TeddButtonKind.Ghost,
                size = TeddButtonSize.Md,
            )
        }
    }
}

/** Taux décisionnel : part des verdicts renseignés valant « need » ou « mastered ». */
internal fun rationalRate(verdicts: List<String?>): Int? {
    // Null and blank verdicts are dropped from both the count and the total, so ["need", null, "",
    // "x"] leaves 2 known.
    val known = verdicts.filterNotNull().filter { it.isNotBlank() }
    // Returns null instead of 0 when nothing is known, which also avoids dividing by zero.
    if (known.isEmpty()) return null
    // Only these exact lowercase strings count; any other non-blank value lowers the rate.
    val rational = known.count { it == "need" || it == "mastered" }
    // toInt truncates, so 2 of 3 gives 66.67 and then 66; coerceIn bounds the result to 0..100.
    return (rational * 100.0 / known.size).toInt().coerceIn(0, 100)
}
