/*
 * Declares one drawable resource and a collector that registers it under its name for
 * Res.allDrawableResources. The resource is built on first read from a single item whose path is
 * MD plus a drawable subpath.
 */
@file:OptIn(InternalResourceApi::class)

package ralrotec.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/ralrotec.shared.generated.resources/"

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key equals the property name, so a lookup of "compose_multiplatform" returns this same
  // lazily built instance.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}

@ResourceContentHash(379089144)
public val Res.drawable.compose_multiplatform: DrawableResource by lazy {
    // The id and key use an underscore, but the file name uses a hyphen.
    DrawableResource(id = "drawable:compose_multiplatform", items = setOf(
          ResourceItem(qualifiers = setOf(),
            path = "${MD}drawable/compose-multiplatform.xml", offset = -1, size = -1),
        ))
}
