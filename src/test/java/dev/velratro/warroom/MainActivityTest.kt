package dev.velratro.warroom

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.velratro.warroom.data.Server
import java.net.ServerSocket
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithHeaderAndSwitchesTabs() {
        rule.onNodeWithText("WarRoom").assertExists()
        Server.entries.forEach { rule.onNodeWithText(it.label).assertExists() }
        rule.waitForText("总控 指挥舱不可达")

        rule.onNodeWithText("Positions").performClick()
        rule.waitForText("模拟盘：")
        rule.onNodeWithText("重试").assertExists()

        rule.onNodeWithText("Signals").performClick()
        rule.waitForText("Failed to connect")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointServersAtClosedPort() {
            // The port is bound and then released, so every server refuses connections. This runs
            // before the rule creates the activity.
            val port = ServerSocket(0).use { it.localPort }
            Server.entries.forEach { System.setProperty("warroom.base.${it.name}", "http://127.0.0.1:$port") }
        }
    }
}
