/*
 * Keeps process-wide settings in Config, which initSettings fills from a properties file on the IO
 * dispatcher; every call overwrites each field, so a missing file resets them to defaults.
 */
package config

import java.io.File
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A VPN server; address is host:port. */
data class Server(val name: String, val address: String)

class Session {
    var token = ""
}

object Config {
    val session = Session()
    var isDebug = false
    var servers = listOf<Server>()
    var selectedServer: Server? = null
    var support = ""

    fun getSelectedServer(res: (Server?) -> Unit) = res(selectedServer)
}

/**
 * Loads settings.properties from the app folder (system property compose.application.resources.dir):
 * token, debug, servers (comma-separated name@host:port, the first one selected) and support.
 */
suspend fun initSettings() = withContext(Dispatchers.IO) {
    // An unset property makes the parent null, so the file resolves against the working directory.
    val file = File(System.getProperty("compose.application.resources.dir"), "settings.properties")
    val settings = Properties()
    if (file.exists())
        file.reader().use { settings.load(it) }
    Config.session.token = settings.getProperty("token", "")
    // Only a case-insensitive "true" enables debug; a missing key gives false.
    Config.isDebug = settings.getProperty("debug").toBoolean()
    // Entries are trimmed and blanks dropped; one without '@' uses its whole text for name and
    // address, so "h:1" becomes Server("h:1", "h:1").
    Config.servers = settings.getProperty("servers", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        .map { Server(it.substringBefore('@'), it.substringAfter('@')) }
    Config.selectedServer = Config.servers.firstOrNull()
    Config.support = settings.getProperty("support", "")
}
