package org.dortador.project.ui

import androidx.compose.ui.unit.dp

/**
 * Échelle d'espacement du design system — unités de 8dp.
 */
object TeddSpace {
    /**
     * The S suffix counts 4dp steps (S8 = 32dp). The trailing figure counts 8dp units.
     */
    val S1 = 4.dp    //  0.5u
    val S2 = 8.dp    //   1u
    val S3 = 12.dp   //  1.5u
    val S4 = 16.dp   //   2u
    val S5 = 20.dp   //  2.5u
    val S6 = 24.dp   //   3u
    val S8 = 32.dp   //   4u
    val S12 = 48.dp  //   6u
    val S16 = 64.dp  //   8u
}
