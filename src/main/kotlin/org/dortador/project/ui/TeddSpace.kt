package org.dortador.project.ui

import androidx.compose.ui.unit.dp

/**
 * Échelle d'espacement du design system — unités de 8dp.
 */
object TeddSpace {
    /**
     * The s suffix counts 4dp steps (s8 = 32dp). The trailing figure counts 8dp units.
     */
    val s1 = 4.dp    //  0.5u
    val s2 = 8.dp    //   1u
    val s3 = 12.dp   //  1.5u
    val s4 = 16.dp   //   2u
    val s5 = 20.dp   //  2.5u
    val s6 = 24.dp   //   3u
    val s7 = 28.dp   // 3.5u
    val s8 = 32.dp   //   4u
    val s12 = 48.dp  //   6u
    val s16 = 64.dp  //   8u

    // PascalCase names still read by some callers; their JVM getters are renamed so they do not
    // clash with the lowercase ones.
    @get:JvmName("getS1Pascal") val S1 = s1
    @get:JvmName("getS2Pascal") val S2 = s2
    @get:JvmName("getS3Pascal") val S3 = s3
    @get:JvmName("getS4Pascal") val S4 = s4
    @get:JvmName("getS5Pascal") val S5 = s5
    @get:JvmName("getS6Pascal") val S6 = s6
    @get:JvmName("getS8Pascal") val S8 = s8
    @get:JvmName("getS12Pascal") val S12 = s12
    @get:JvmName("getS16Pascal") val S16 = s16
}
