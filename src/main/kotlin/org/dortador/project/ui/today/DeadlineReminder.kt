package org.dortador.project.ui.today

import com.valriza.db.Skill
import org.dortador.project.ui.skills.DeadlineLabel

/**
 * A skill deadline to remind about, with its label and detail text.
 */
data class DeadlineReminder(
  val skill: Skill,
  val label: DeadlineLabel,
  /** Pre-formatted detail line. */
  val text: String,
)
