/*
 * Supplies a new JVMPlatform instance on every call.
 */
package org.dortador.project

fun getPlatform(): Platform = JVMPlatform()
