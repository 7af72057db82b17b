package org.dortador.project.ui.skills

/** Trie les compétences épinglées en premier. */
private class SpecialSortedByDescending<T> : Comparator<Any> {
    /**
     * b is compared against a, so higher pinned values come first.
     */
    override fun compare(a: Any, b: Any): Int = compareValues((b as SkillStats).skill.pinned, (a as SkillStats).skill.pinned)
}
