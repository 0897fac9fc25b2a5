package dev.velratro.warroom

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WarRoomTabTest {
    @get:Rule(order = 0)
    val servers = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun masterOps(): JSONObject = servers.stub.server("MASTER").getJSONObject("ops")

    @Test
    fun deepDrawdownAndFullDiskRaiseGradedAlerts() {
        rule.waitForText("master-gw")
        val local = masterOps().getJSONObject("local")
        // A drawdown of 15 falls between the 12 and 20 thresholds, giving a warning. Disk 92 is at
        // least 90, giving a critical.
        local.getJSONObject("engine").put("drawdown_pct", 15)
        local.put("disk_pct", 92)
        rule.onNodeWithContentDescription("刷新").performClick()

        rule.waitForText("15.00%")
        rule.onNodeWithText("磁盘 92%").assertExists()
        rule.onNodeWithText("本机 · 回撤超过 12%").assertExists()
        rule.onNodeWithText("本机 · 磁盘空间紧张").assertExists()
        // local: disk critical, drawdown warning; peer (example state): disk 84% and news 1200 s warnings
        rule.onNodeWithText("严重 1").assertExists()
        rule.onNodeWithText("警告 3").assertExists()
    }

    @Test
    fun unreachableServerShowsErrorCardAndOfflineAlert() {
        rule.waitForText("master-gw")
        // The port is freed before use, so yc refuses connections, and only the ops-offline alert
        // is raised.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("warroom.base.YC", "http://127.0.0.1:$closedPort")
        rule.onNodeWithText("yc").performScrollTo().performClick()

        rule.waitForText("yc 指挥舱不可达：")
        rule.onNodeWithText("数据源 · 运维接口不可达").assertExists()
        rule.onNodeWithText("严重 1").assertExists()
    }

    @Test
    fun switchingServerDuringRefreshLoadsTheNewServer() {
        rule.waitForText("master-gw")
        // The socket closes at the end of the block, so the pending MASTER refresh then fails. The
        // screen must still show yc2's data, not that failure.
        ServerSocket(0).use { silent -> // accepts connections, never answers
            System.setProperty("warroom.base.MASTER", "http://127.0.0.1:${silent.localPort}")
            rule.onNodeWithContentDescription("刷新").performClick()
            rule.onNodeWithText("yc2").performScrollTo().performClick()
        }

        rule.waitForText("yc-node")
        rule.onNodeWithText("yc2-engine").assertExists()
    }

    @Test
    fun relayWithoutNodesShowsItsMessage() {
        rule.waitForText("master-gw")
        // With no local or peer node, local raises node-missing, and the relay's message is shown
        // instead.
        masterOps().remove("local")
        masterOps().remove("peer")
        masterOps().put("message", "中继尚未连上引擎")
        rule.onNodeWithContentDescription("刷新").performClick()

        rule.waitForText("中继尚未连上引擎")
        rule.onNodeWithText("本机 · 节点数据缺失").assertExists()
        rule.onNodeWithText("master-gw").assertDoesNotExist()
    }
}
