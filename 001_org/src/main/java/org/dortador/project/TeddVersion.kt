/*
 * Exposes a version name through a singleton object's compile-time constant.
 */
package org.dortador.project

object TeddVersion {
    const val NAME = "3.26.0"
}
