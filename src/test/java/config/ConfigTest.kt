/*
 * Checks initSettings against a temporary app folder: a full file fills every Config field, and
 * deleting it resets token and servers.
 */
package config

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConfigTest {
    @Test
    fun initSettingsReadsTheFileAndAMissingOneLeavesNoTokenNorServers(@TempDir dir: File) {
        val appDir = System.getProperty("compose.application.resources.dir")
        // Points the loader at the temporary folder; finally restores it for other tests.
        System.setProperty("compose.application.resources.dir", dir.path)
        try {
            val file = File(dir, "settings.properties")
            // The space after the comma checks trimming; the first server must become the
            // selection.
            file.writeText("token=abc\ndebug=true\nservers=One@a.example:1, Two@b.example:2\nsupport=https://example.com/help\n")
            runBlocking { initSettings() }
            assertEquals("abc", Config.session.token)
            assertTrue(Config.isDebug)
            assertEquals(listOf(Server("One", "a.example:1"), Server("Two", "b.example:2")), Config.servers)
            assertEquals(Config.servers[0], Config.selectedServer)
            assertEquals("https://example.com/help", Config.support)

            file.delete()
            // Config still holds the earlier values, so this proves a second load overwrites them.
            runBlocking { initSettings() }
            assertEquals("", Config.session.token)
            assertEquals(emptyList<Server>(), Config.servers)
        } finally {
            System.setProperty("compose.application.resources.dir", appDir)
        }
    }
}
