package dev.velratro.warroom

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import dev.velratro.warroom.data.Server
import dev.velratro.warroom.stub.WarRoomStub
import java.io.File
import org.junit.rules.ExternalResource

/** Starts the stand-in servers from [stateFile] and points the app's servers at them (rule order 0). */
class StubRule(private val stateFile: String = "stubs/warroom-state.json") : ExternalResource() {
    /**
     * Set in before, so reading it during class construction throws.
     */
    lateinit var stub: WarRoomStub

    override fun before() {
        stub = WarRoomStub(File(stateFile))
        // The property suffix is the enum name, matching the /<NAME> prefix the stub routes on.
        Server.entries.forEach { System.setProperty("warroom.base.${it.name}", stub.base(it.name)) }
    }

    override fun after() = stub.close()
}

/** Waits until some node's text contains [text]. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String) = waitUntil(15_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
