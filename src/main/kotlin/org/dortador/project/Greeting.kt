/*
 * Greets the platform captured once at construction, via sayHello.
 */
package org.dortador.project

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return sayHello(platform.name)
    }
}
