/*
 * Orders tasks by ascending order_index; equal indexes compare as 0.
 */
package org.dortador.project.ui.projects

import com.valriza.db.Task

internal class TaskOrderIndexComparator : Comparator<Task> {
    override fun compare(
        a: Task,
        b: Task,
    ): Int = compareValues(a.order_index, b.order_index)
}
