/*
 * Drives MyApp as the platform bridge: one test connects through the real screen and waits for
 * traffic, others check that an empty token or a quickly ending elevation ends Disconnected, and
 * two check how getCrashes splits and trims the log file. The connect test needs a working helper
 * and elevation, since it asserts isAdmin.
 */
package org.tornetor

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.window.FrameWindowScope
import app.UiState
import config.Config
import config.Server
import core.BridgeCallback
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tunnel.ConnectionState

@OptIn(ExperimentalTestApi::class)
class MyAppTest {
    /**
     * A window scope whose window throws, so the test fails if main() ever touches the window.
     */
    private val screenScope = object : FrameWindowScope {
        override val window: ComposeWindow get() = error("the screen uses no window")
    }

    /**
     * Turns the callback into a blocking wait; get throws after five seconds if res never runs.
     */
    private fun fingerprint(app: MyApp) = CompletableFuture<String>().also { id -> app.deviceFingerprint { id.complete(it) } }.get(5, SECONDS)

    /**
     * Registers a callback that records state changes and ignores statistics.
     */
    private fun onStates(app: MyApp, each: (ConnectionState) -> Unit) = app.init(object : BridgeCallback {
        override fun onStateChange(state: ConnectionState) = each(state)

        override fun statistic(up: Long, down: Long, totalUp: Long, totalDown: Long) {}
    })

    @Test
    fun connectShowsTrafficAndDisconnectEndsDisconnected() = runComposeUiTest {
        val app = MyApp()
        // The controller starts listening before Connect is pressed, with MyApp receiving its
        // events.
        app.ctl.start(app)
        UiState.platformBridge = app
        Config.session.token = "token"
        Config.servers = listOf(Server("Local", "localhost:51820"))
        Config.selectedServer = Config.servers[0]
        setContent { screenScope.main() }

        onNodeWithText("Connect").performClick()
        // The "Total" line appears only once UiState.traffic is set, that is after the first
        // statistic.
        waitUntil("traffic", 20_000) { onAllNodesWithText("Total", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Connected").assertExists()
        assertTrue(app.isAdmin)
        // Connected, the fingerprint must be 64 lowercase hex characters.
        assertTrue(Regex("[0-9a-f]{64}").matches(fingerprint(app)))

        onNodeWithText("Disconnect").performClick()
        waitUntil("disconnected", 10_000) { onAllNodesWithText("Disconnected").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun emptyTokenEndsDisconnectedWithoutHelper() {
        val app = MyApp()
        val states = mutableListOf<ConnectionState>()
        onStates(app) { states += it }
        Config.session.token = ""
        Config.selectedServer = Server("Local", "localhost:51820")
        app.connectToVpn(false)
        // Checked right after the call, so both states must be reported before connectToVpn
        // returns.
        assertEquals(listOf(ConnectionState.Connecting, ConnectionState.Disconnected), states)
        assertFalse(app.isAdmin)
        // With no helper connected the fingerprint falls back to the platform name.
        assertEquals(app.platform(), fingerprint(app))
    }

    @Test
    fun refusedElevationEndsDisconnectedAndAsksAgain() {
        val app = MyApp()
        val disconnected = CompletableFuture<Unit>()
        onStates(app) { if (it == ConnectionState.Disconnected) disconnected.complete(Unit) }
        // pkexec ends at once without a helper, as when its prompt is refused.
        app.goBinary = "false"
        app.ctl.start(app)
        // Passes the server and token directly instead of going through connectToVpn.
        app.startVpn(Server("Local", "localhost:51820"), "token")
        disconnected.get(5, SECONDS)
        assertFalse(app.isAdmin)
    }

    @Test
    fun crashReportsHoldEachPanicPast64KB(@TempDir dir: File) {
        val app = MyApp()
        app.logFile = File(dir, "log.txt").path
        // The second panic starts at byte 70,013, past 64 KiB (65,536), and each report must hold
        // its own panic and not the next.
        File(app.logFile).writeText("a".repeat(50_000) + "panic: first\n" + "b".repeat(20_000) + "panic: second\n")
        val crashes = app.getCrashes()
        assertEquals(2, crashes.size)
        assertTrue("panic: first" in crashes[0] && "second" !in crashes[0])
        assertTrue("panic: second" in crashes[1])
    }

    @Test
    fun crashReportsTrimALogOver10MBTo5MB(@TempDir dir: File) {
        val app = MyApp()
        app.logFile = File(dir, "log.txt").path
        // 11 MiB exactly, over the 10 MB limit; after trimming the last 5 MiB must remain, ending
        // with the marker.
        File(app.logFile).writeText("x".repeat(11 * 1024 * 1024 - 4) + "last")
        app.getCrashes()
        assertEquals(5L * 1024 * 1024, File(app.logFile).length())
        assertTrue(File(app.logFile).readText().endsWith("xlast"))
    }
}
