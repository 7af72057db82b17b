/*
 * Sorts tasks by order_index in ascending order. compareValues puts a null value before any
 * non-null one.
 */
package org.dortador.project.ui.projects

import com.valriza.db.Task

private class ProjectsCompactListViewOrderIndexComparator : Comparator<Task> {
    override fun compare(a: Task, b: Task): Int = compareValues(a.order_index, b.order_index)
}
