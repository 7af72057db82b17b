/*
 * Names the platform by the running JVM's java.version property.
 */
package org.dortador.project

class JVMPlatform : Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}
