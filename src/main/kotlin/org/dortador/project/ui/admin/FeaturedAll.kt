/*
 * Marks each listed publication as featured, positioned from one in list order, one call after
 * another.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

internal suspend fun ServerApi.featuredAll(access: String, featured: List<ServerPublication>) {
    featured.forEachIndexed { i, page ->
        feature(access, page.id, true, i + 1)
    }
}
