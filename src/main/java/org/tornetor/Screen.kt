/*
 * Draws the single control screen from UiState and Config: state and traffic redraw as the
 * bridge's callbacks change them, a radio list picks the server, and buttons forward connect,
 * disconnect, fingerprint, crash, log, support and restart actions to the platform bridge. The
 * bridge's init runs before the crash reports are read.
 */
package org.tornetor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import app.UiState
import config.Config
import tunnel.ConnectionState

/** The window's content; as an extension on the window's scope it outranks the top-level main(). */
@Composable
fun FrameWindowScope.main() {
    val bridge = UiState.platformBridge
    // remember runs init on the first composition only, so recompositions never register the
    // callback again.
    remember { bridge.init(UiState) }
    // Config is not observable, so this local state mirrors the choice and lets the radio buttons
    // redraw.
    var selected by remember { mutableStateOf(Config.selectedServer) }
    // Read once; reports added later show only after the screen is recreated.
    val crashes = remember { bridge.getCrashes() }
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(UiState.state.name, style = MaterialTheme.typography.h5)
        // Null until the first statistic, so the traffic line stays hidden till then.
        UiState.traffic?.let { (up, down, totalUp, totalDown) ->
            Text("Up $up B/s, down $down B/s\nTotal up $totalUp B, down $totalDown B")
        }
        Config.servers.forEach { server ->
            Row(Modifier.fillMaxWidth().clickable { Config.selectedServer = server; selected = server }, verticalAlignment = Alignment.CenterVertically) {
                // onClick is null so the whole row takes the click and the button only shows the
                // choice.
                RadioButton(server == selected, onClick = null)
                Text("${server.name}  ${server.address}")
            }
        }
        // Only Disconnected offers Connect; Connecting, Connected and Disconnecting all offer
        // Disconnect.
        if (UiState.state == ConnectionState.Disconnected)
            Button({ bridge.connectToVpn(false) }) { Text("Connect") }
        else
            Button(bridge::stopVpn) { Text("Disconnect") }
        Text("Device: ${bridge.name()} (${bridge.platform()})")
        Button({ bridge.deviceFingerprint(bridge::copyToClipboard) }) { Text("Copy device ID") }
        Text("Crash reports: ${crashes.size}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ bridge.copyToClipboard(crashes.joinToString("\n\n")) }) { Text("Copy crash reports") }
            Button(bridge::shareLog) { Text("Share log") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ bridge.openLink(Config.support) }) { Text("Support") }
            Button(bridge::restart) { Text("Restart") }
        }
    }
}
