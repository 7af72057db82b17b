/*
 * Formats a greeting, e.g. "World" gives "Hello, World!".
 */
package org.dortador.project

fun sayHello(to: String): String {
    return "Hello, $to!"
}
