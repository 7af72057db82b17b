/*
 * Declares six font resources and a collector that registers each one under its property name,
 * which fills Res.allFontResources. Each resource is a lazy property built on first read, holding
 * one item with no qualifiers whose path is MD plus a font subpath. Three items point at .ttf
 * files and the three OFL_ items point at .txt files.
 */
@file:OptIn(InternalResourceApi::class)

package ralrotec.shared.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/ralrotec.shared.generated.resources/"

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Each key repeats the property name, so a duplicate key would replace the earlier entry rather
  // than add a second one.
  map.put("OFL_bricolagegrotesque", Res.font.OFL_bricolagegrotesque)
  map.put("OFL_geist", Res.font.OFL_geist)
  map.put("OFL_geistmono", Res.font.OFL_geistmono)
  map.put("bricolage_grotesque", Res.font.bricolage_grotesque)
  map.put("geist", Res.font.geist)
  map.put("geist_mono", Res.font.geist_mono)
}

@ResourceContentHash(-314788611)
public val Res.font.OFL_bricolagegrotesque: FontResource by lazy {
    // Keys use underscores while this file name uses hyphens, for example "OFL_bricolagegrotesque"
    // maps to "font/OFL-bricolagegrotesque.txt".
    FontResource(id = "font:OFL_bricolagegrotesque", items = setOf(
        ResourceItem(qualifiers = setOf(),
          path = "${MD}font/OFL-bricolagegrotesque.txt", offset = -1, size = -1),
      ))
}

@ResourceContentHash(922825526)
public val Res.font.OFL_geist: FontResource by lazy {
    FontResource(id = "font:OFL_geist", items = setOf(
        ResourceItem(qualifiers = setOf(),
          path = "${MD}font/OFL-geist.txt", offset = -1, size = -1),
      ))
}

@ResourceContentHash(922825526)
public val Res.font.OFL_geistmono: FontResource by lazy {
    FontResource(id = "font:OFL_geistmono", items = setOf(
        ResourceItem(qualifiers = setOf(),
          path = "${MD}font/OFL-geistmono.txt", offset = -1, size = -1),
      ))
}

@ResourceContentHash(-1961544276)
public val Res.font.bricolage_grotesque: FontResource by lazy {
    FontResource(id = "font:bricolage_grotesque", items = setOf(
        ResourceItem(qualifiers = setOf(),
          path = "${MD}font/bricolage_grotesque.ttf", offset = -1, size = -1),
      ))
}

@ResourceContentHash(-1371614965)
public val Res.font.geist: FontResource by lazy {
    FontResource(id = "font:geist", items = setOf(
        ResourceItem(qualifiers = setOf(),
          path = "${MD}font/geist.ttf", offset = -1, size = -1),
      ))
}

@ResourceContentHash(-296278194)
public val Res.font.geist_mono: FontResource by lazy {
    // Res.readBytes("font/geist_mono.ttf") reads the same full path as this item, because both
    // prepend the same MD prefix.
    FontResource(id = "font:geist_mono", items = setOf(
        ResourceItem(qualifiers = setOf(),
          path = "${MD}font/geist_mono.ttf", offset = -1, size = -1),
      ))
}
