/*
 * Declares eight string resources as lazily built StringResource properties, each pointing at a
 * byte range of one shared file, and adds them by key to a caller's map.
 */
@file:OptIn(InternalResourceApi::class)

package ralrotec.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/** Each key is one line, "string|key|base64(value)", of this file; offset and size locate it. */
private const val STRINGS: String = "composeResources/ralrotec.shared.generated.resources/values/strings.commonMain.cvr"

/**
 * Gives a resource whose id is "string:" plus the key, holding one item with an empty qualifier
 * set at the given offset and size in STRINGS.
 */
private fun stringAt(key: String, offset: Long, size: Long) =
    StringResource("string:$key", key, setOf(ResourceItem(setOf(), STRINGS, offset, size)))

@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // Each key equals its property name, so a lookup by key returns the same lazy instance as the
  // property.
  map.put("focus_distraction", Res.string.focus_distraction)
  map.put("focus_end_and_next", Res.string.focus_end_and_next)
  map.put("focus_end_stop", Res.string.focus_end_stop)
  map.put("focus_pause_prolong", Res.string.focus_pause_prolong)
  map.put("focus_replay_mins", Res.string.focus_replay_mins)
  map.put("focus_resume_named", Res.string.focus_resume_named)
  map.put("today_recommend_hint", Res.string.today_recommend_hint)
  map.put("today_start", Res.string.today_start)
}

/**
 * Each offset is the previous offset plus its size plus one, e.g. 0 + 57 + 1 = 58 and 58 + 58 + 1
 * = 117, so changing one size shifts every later offset.
 */
public val Res.string.focus_distraction: StringResource by lazy { stringAt("focus_distraction", 0, 57) }
public val Res.string.focus_end_and_next: StringResource by lazy { stringAt("focus_end_and_next", 58, 58) }
public val Res.string.focus_end_stop: StringResource by lazy { stringAt("focus_end_stop", 117, 50) }
public val Res.string.focus_pause_prolong: StringResource by lazy { stringAt("focus_pause_prolong", 168, 51) }
public val Res.string.focus_replay_mins: StringResource by lazy { stringAt("focus_replay_mins", 220, 53) }
public val Res.string.focus_resume_named: StringResource by lazy { stringAt("focus_resume_named", 274, 54) }
public val Res.string.today_recommend_hint: StringResource by lazy { stringAt("today_recommend_hint", 329, 112) }
public val Res.string.today_start: StringResource by lazy { stringAt("today_start", 442, 31) }
