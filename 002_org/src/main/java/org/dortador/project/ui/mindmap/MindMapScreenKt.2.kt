package org.dortador.project.ui.mindmap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace

// Search bar of the mind map screen: a text field with Enter/Escape handling and a close button.
@Composable
private fun SearchBox(model: MindMapModel, modifier: Modifier = Modifier) {
  Row(modifier, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1),
      verticalAlignment = Alignment.CenterVertically) {
    // Preview handlers run before the field's own key handling, so returning false passes keys
    // through for normal typing.
    TeddField("", model.search, { model.search = it }, modifier = Modifier.weight(1f).onPreviewKeyEvent { e ->
      when {
        // Only KeyDown is handled, so one press advances once instead of also firing on KeyUp.
        // Both Enter keys move to the next match, and returning true keeps the field from
        // receiving the key.
        e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter) -> {
          model.nextMatch(); true
        }
        e.type == KeyEventType.KeyDown && e.key == Key.Escape -> {
          // Escape both closes the bar and clears the query, matching the close button.
          model.searchOpen = false; model.search = ""; true
        }
        else -> false
      }
    }, leadingIcon = { Ico(Icons.Filled.Search) },
      placeholder = "Chercher… (Entrée : suivant)")
    TeddIconButton({ model.searchOpen = false; model.search = "" }) { Ico(Icons.Filled.Close) }
  }
}
