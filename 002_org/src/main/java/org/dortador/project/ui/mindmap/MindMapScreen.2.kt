package org.dortador.project.ui.mindmap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

@Composable
private fun MapList(
  model: MindMapModel,
  compact: Boolean,
  modifier: Modifier,
) {
  Column(
    modifier = modifier.padding(
      horizontal = if (compact) TeddSpace.S4 else TeddSpace.S4,
      vertical = TeddSpace.S4,
    ),
    verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
      Text(
        "Cartes heuristiques",
        color = TeddTokens.ink,
        style = TeddType.title1,
      )
      Row(
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          "Relie ce que tu apprends.",
          modifier = Modifier.weight(1f),
          color = TeddTokens.inkMuted,
          style = TeddType.body,
        )
        // Only sets the creating flag; no map is made here.
        TeddButton(
          label = "Nouvelle",
          onClick = { model.creating = true },
          variant = TeddButtonKind.Primary,
          size = TeddButtonSize.Sm,
          leadingIcon = "plus",
        )
      }
    }

    if (model.maps.isEmpty()) {
      EmptyMaps(model)
    } else {
      // Weight gives the list the height left under the header, so only the list scrolls and the
      // header stays in place.
      LazyColumn(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S2),
      ) {
        // Test tags come from the title, so two maps with the same title share one tag. A tap
        // loads the map before marking it selected.
        items(model.maps) { mind ->
          TeddListItem(
            title = mind.title,
            subtitle = "${mind.taskCount} tâches liées",
            leadingIcon = "mindmap",
            onClick = {
              model.loadMap(mind.id)
              model.selectedId = mind.id
            },
            modifier = Modifier.testTag("mindmap_item_${mind.title}"),
          )
        }
      }
    }
  }
}
