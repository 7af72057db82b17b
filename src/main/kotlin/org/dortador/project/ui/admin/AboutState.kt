package org.dortador.project.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.dortador.project.server.AboutExtras
import org.dortador.project.server.AboutLink

/** Editable contact fields for the About page; links edit as one `Label | URL` line each. */
internal class AboutState(initial: AboutExtras) {
    var email by mutableStateOf(initial.email)
    var phone by mutableStateOf(initial.phone)
    var links by mutableStateOf(initial.links.joinToString("\n") { "${it.label} | ${it.url}" })
    fun value(): AboutExtras {
        // Splitting on the last '|' lets labels contain '|'. A line without one is taken whole as
        // the URL, and blank lines give no link.
        val linksOut = links.lines().mapNotNull { raw ->
            val url = raw.substringAfterLast('|').trim()
            val label = if (raw.contains('|')) raw.substringBeforeLast('|').trim() else ""
            if (url.isEmpty()) return@mapNotNull null
            // Without a label, the host part of the URL is shown instead.
            val name = if (label.isEmpty()) url.removePrefix("https://").removePrefix("http://").substringBefore('/') else label
            AboutLink(name, url)
        }.take(6)
        return AboutExtras(email.trim(), phone.trim(), linksOut)
    }
}
