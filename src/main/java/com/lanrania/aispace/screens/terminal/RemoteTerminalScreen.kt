/*
 * Provides a debug screen that opens a plain TCP connection to a host and port, sends a username
 * line and then typed or preset commands, and lists each line the host returns.
 * RemoteTerminalSession owns the socket and the writer. The screen remembers one session, clears
 * the output and reconnects it on Connect, and closes it when the screen leaves composition.
 * Reading and writing run on the IO dispatcher, and each received line is handed to the screen's
 * callback on the main thread, where it is appended to the output list.
 */
package com.lanrania.aispace.screens.terminal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import com.lanrania.aispace.R
import com.lanrania.aispace.ui.theme.AppDimens
import com.lanrania.aispace.screens.terminal.ComposableSingletonsRemoteTerminalScreen as Parts
import java.io.BufferedWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The commands the preset buttons send: sync the project, run its tests, show its latest log lines. */
internal val terminalPresets = listOf(
    Parts.syncProjectButtonContent to "git pull",
    Parts.runTestsButtonContent to "make test",
    Parts.viewLogsButtonContent to "tail -n 50 logs/app.log"
)

/**
 * One line-based TCP session: the username goes first, then each command as a line; every line
 * the host sends is added to the output. The socket work runs on the IO dispatcher.
 */
internal class RemoteTerminalSession(private val scope: CoroutineScope, private val onLine: (String) -> Unit) {
    // The connect coroutine sets these and close clears them. send only reads writer, so it does
    // nothing until the username line has been written.
    private var socket: Socket? = null
    private var writer: BufferedWriter? = null
    // Counts connections, so a session that was closed on purpose reports no failure.
    private var generation = 0

    fun connect(host: String, port: Int, username: String) {
        close()
        // Example: a fresh session has generation 0, and the close() inside connect makes it 1, so
        // current is 1. A later close() makes it 2, the blocked read then throws, and because 1 ≠
        // 2 no error line is shown.
        val current = generation
        scope.launch(Dispatchers.IO) {
            try {
                // The 5000 ms limit covers only opening the connection. The read loop below has no
                // timeout and blocks until a line arrives, the stream ends or close() is called.
                val opened = Socket().apply { connect(InetSocketAddress(host, port), 5000) }
                socket = opened
                // The username goes out as the first line and is flushed at once, before any
                // command can be written.
                writer = opened.getOutputStream().bufferedWriter().apply { write(username + "\n"); flush() }
                val reader = opened.getInputStream().bufferedReader()
                // readLine returns null once the host ends the stream, which stops the sequence
                // and ends the coroutine with no message. Each line is passed to onLine on the
                // main thread.
                generateSequence { reader.readLine() }.forEach { line -> withContext(Dispatchers.Main) { onLine(line) } }
            } catch (e: Exception) {
                if (current == generation) withContext(Dispatchers.Main) { onLine("✗ ${e.message ?: e.javaClass.simpleName}") }
            }
        }
    }

    fun send(command: String) {
        // With no writer yet, whether still connecting or after a failure, the command is dropped
        // without an echo.
        val out = writer ?: return
        onLine("$ $command")
        // Write errors are swallowed, so a broken connection shows up only through the read loop's
        // error line.
        scope.launch(Dispatchers.IO) { runCatching { out.write(command + "\n"); out.flush() } }
    }

    fun close() {
        // The counter is incremented before the socket closes, so the exception the read loop then
        // gets sees a newer generation and stays silent.
        generation++
        runCatching { socket?.close() }
        socket = null
        writer = null
    }
}

/** The remote terminal (debug mode): connect to host:port as a user, send commands and presets. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun RemoteTerminalScreen(onOpenDrawer: () -> Unit) {
    val scope = rememberCoroutineScope()
    var host by remember { mutableStateOf("") }
    // This is only a starting value; the session sends plain text lines whatever the port.
    var port by remember { mutableStateOf("22") }
    var username by remember { mutableStateOf("") }
    var command by remember { mutableStateOf("") }
    // It is set on Connect before the outcome is known, and from then on the send and preset
    // buttons stay enabled even if the connection fails.
    var connectedTo by remember { mutableStateOf<String?>(null) }
    var output by remember { mutableStateOf(listOf<String>()) }
    // The session is remembered once per screen. Each line builds a new list, so the state change
    // recomposes the output.
    val session = remember { RemoteTerminalSession(scope) { output = output + it } }
    // Leaving the screen closes the socket, which also ends the read loop.
    DisposableEffect(session) { onDispose { session.close() } }

    Scaffold(
        topBar = { TopAppBar(title = Parts.titleText, navigationIcon = { IconButton(onClick = onOpenDrawer, content = Parts.menuIcon) }) }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(AppDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(AppDimens.spacingS)
        ) {
            Text(stringResource(R.string.terminal_experimental_hint), style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(host, { host = it }, label = Parts.hostLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                port, { port = it }, label = Parts.portLabel, singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            OutlinedTextField(username, { username = it }, label = Parts.usernameLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(
                onClick = {
                    output = emptyList()
                    connectedTo = "$username@$host:$port"
                    session.connect(host.trim(), port.trim().toIntOrNull() ?: 0, username.trim())
                },
                enabled = host.isNotBlank() && username.isNotBlank(),
                content = Parts.connectButtonContent
            )
            Text(stringResource(R.string.terminal_session), style = MaterialTheme.typography.titleSmall)
            connectedTo?.let { Text(stringResource(R.string.terminal_connection_info, it), style = MaterialTheme.typography.bodySmall) }
            output.forEach { Text(it, fontFamily = FontFamily.Monospace) }
            Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.spacingS)) {
                OutlinedTextField(command, { command = it }, placeholder = Parts.commandPlaceholder, singleLine = true, modifier = Modifier.weight(1f))
                // The field clears right away, whether or not the command was actually sent.
                Button(onClick = { session.send(command); command = "" }, enabled = command.isNotBlank() && connectedTo != null, content = Parts.sendCommandButtonContent)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(AppDimens.spacingS)) {
                // Each preset goes through send like a typed command, so it is echoed and needs a
                // writer.
                terminalPresets.forEach { (label, preset) -> OutlinedButton(onClick = { session.send(preset) }, enabled = connectedTo != null, content = label) }
            }
        }
    }
}
