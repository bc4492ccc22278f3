/*
 * Checks that executeAsAdministrator cuts an oversized log to its tail before it tries to elevate.
 */
package org.tornetor.runasadmin

import java.io.File
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class RunAsAdminTest {
    @Test
    fun logOver1MiBIsCutToItsLast5KiBBeforeElevation(@TempDir dir: File) {
        val log = File(dir, "log.txt")
        // One byte over 1 MiB is enough to trigger the cut; the fixed seed keeps the content
        // repeatable, and the last 5,120 bytes must remain.
        val bytes = Random(1).nextBytes(1024 * 1024 + 1)
        log.writeBytes(bytes)
        // Elevation itself fails off Windows, where shell32 cannot be loaded.
        assertThrows<Throwable> { RunAsAdmin.executeAsAdministrator("helper", false, 1, log.path) }
        assertArrayEquals(bytes.copyOfRange(bytes.size - 5 * 1024, bytes.size), log.readBytes())
    }
}
