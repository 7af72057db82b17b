package ralrotec.shared.generated.resources

import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The generated accessors find their files on the classpath, where the main build ships them. */
class ResourcesTest {
    @Test
    fun stringsAndFontsResolve() = runBlocking {
        assertEquals("Commencer", getString(Res.string.today_start))
        assertEquals("Reprendre « Lecture »", getString(Res.string.focus_resume_named, "Lecture"))
        for (font in listOf("geist", "geist_mono", "bricolage_grotesque")) {
            assertTrue(Res.readBytes("font/$font.ttf").size > 10_000, font)
        }
    }
}
