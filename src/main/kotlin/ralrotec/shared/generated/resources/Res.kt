/*
 * Res is the entry object for the resources in this package. readBytes and getUri prefix a
 * relative path with MD before calling the library, and the nested empty objects act as receivers
 * for the extension properties declared for each resource kind.
 */
@file:OptIn(InternalResourceApi::class)

package ralrotec.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

private const val MD = "composeResources/ralrotec.shared.generated.resources/"

public object Res {
  /**
   * path is relative to MD. For example, "font/geist.ttf" reads
   * "composeResources/ralrotec.shared.generated.resources/font/geist.ttf".
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("$MD$path")

  /**
   * This uses the same prefixing as readBytes, so getUri("drawable/compose-multiplatform.xml")
   * resolves the drawable item declared for Res.drawable.
   */
  public fun getUri(path: String): String = getResourceUri("$MD$path")

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
