package org.dortador.project.ui.today

import com.valriza.db.Loan
import org.dortador.project.ui.skills.DeadlineLabel

/**
 * An item on loan to remind about, with its label and detail text.
 */
data class LoanReminder(
  val loan: Loan,
  val label: DeadlineLabel,
  /** Pre-formatted detail line. */
  val text: String,
)
