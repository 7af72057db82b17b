/*
 * Orders map entries so that the key "autres" sorts after every other key, because false precedes
 * true.
 */
package org.dortador.project.ui.skills

internal class ByFamilyCompareBy<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as Map.Entry<String, List<SkillStats>>).key == "autres", (b as Map.Entry<String, List<SkillStats>>).key == "autres")
}
