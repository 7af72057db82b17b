/*
 * Builds read-only, name-keyed maps of the drawable, string, string-array, plural and font
 * resources. Each map is built once, on first read, by handing an empty mutable map to the
 * matching collector function, which puts its entries into it.
 */
@file:OptIn(InternalResourceApi::class)

package ralrotec.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy map is shared by every caller, and the drawable collector puts a single entry into it.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().apply {
        _collectCommonMainDrawable0Resources(this)
    }
}

/**
 * No collector fills the string array and plural maps, so they are always empty.
 */
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().apply {
        _collectCommonMainString0Resources(this)
    }
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>().apply {
    }
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().apply {
    }
}

/**
 * The font collector fills this map with six entries, each keyed by its property name.
 */
internal val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().apply {
        _collectCommonMainFont0Resources(this)
    }
}
