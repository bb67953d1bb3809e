/*
 * Opens the remote terminal from MainActivity's drawer and connects to the StandInServer's
 * terminal port. It sends a typed command and a preset, then connects to a closed port and waits
 * for the failure mark. Session lines are found by substring, and the main looper is idled on each
 * poll while waiting for them.
 */
package com.lanrania.aispace.screens.terminal

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.MainActivity
import com.lanrania.aispace.R
import com.lanrania.aispace.data.AppFacade
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteTerminalScreenTest {
    // Debug mode is on before the activity starts, so the drawer shows the terminal entry.
    private val repository = AppFacade(ApplicationProvider.getApplicationContext()).apply { debugMode = true }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = StandInServer(apiKey = "test-key")

    @After
    fun stop() = server.close()

    private fun str(id: Int) = compose.activity.getString(id)

    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(str(label))).performScrollTo()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches by substring, since a session line may carry more text than the expected part.
     */
    private fun waitForLine(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Replaces the whole port field, so a second call overrides the first port.
     */
    private fun connect(port: Int) {
        field(R.string.terminal_port).performTextReplacement(port.toString())
        click(str(R.string.terminal_connect))
    }

    @Test
    fun connectsSendsACommandAndAPresetAndShowsARefusal() {
        compose.onNodeWithContentDescription(str(R.string.cd_open_drawer)).performClick()
        compose.onNodeWithText(str(R.string.drawer_expand)).performClick()
        compose.onNodeWithText(str(R.string.drawer_remote_terminal)).performClick()
        // The drawer's search entry going away marks that the drawer has closed on the terminal
        // page.
        compose.waitUntil { !compose.onNodeWithText(str(R.string.drawer_search)).isDisplayed() }

        field(R.string.terminal_host).performTextInput("127.0.0.1")
        field(R.string.terminal_username).performTextInput("dev")
        connect(server.terminalPort)
        // The server greets by the username sent, so this line confirms the login as "dev".
        waitForLine("Welcome, dev")

        compose.onNode(hasSetTextAction() and hasText(str(R.string.terminal_input_command))).performScrollTo().performTextInput("ls -la")
        click(str(R.string.terminal_send_command))
        // The reply repeats the prompt and the command, then counts the command's words: "ls -la"
        // splits into 2.
        waitForLine("dev@stand-in:~$ ls -la -> 2 words")
        click(str(R.string.terminal_run_tests))
        // The run-tests preset sends "make test", which also counts as 2 words.
        waitForLine("dev@stand-in:~$ make test -> 2 words")

        // A closed port: the refusal shows in the session.
        val closedPort = ServerSocket(0).use { it.localPort }
        connect(closedPort)
        // The refusal shows as a line in the session carrying the ✗ mark.
        waitForLine("✗")
    }
}
