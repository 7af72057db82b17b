package org.dortador.project.ui.objectives


// The second ObjectivesCategoryChip (on TeddFilterChip); the one in ObjectivesCompactParts.kt is built.
@Composable
fun ObjectivesCategoryChip(
    label: String,
    count: Int?,
    iconName: String,
    color: Color,
    selected: Boolean,
    onClick: () -> Unit,
) {
    TeddFilterChip(label = label, selected = selected, onClick = onClick, count = count, accentColor = color)
}
