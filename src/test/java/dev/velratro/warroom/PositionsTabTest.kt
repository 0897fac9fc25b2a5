package dev.velratro.warroom

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import dev.velratro.warroom.data.HttpException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PositionsTabTest {
    /**
     * Order 0 makes StubRule the outer rule, so the stub servers are up before MainActivity
     * launches.
     */
    @get:Rule(order = 0)
    val servers = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This must equal admin.password in the state file, or the stub answers the login with 401.
     */
    private val password = "warroom-stand-in-pass"

    private fun waitForNoText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    private fun paper() = servers.stub.server("MASTER").getJSONObject("paper")

    private fun logIn() {
        // Replacement, not input, so any text already in the field is overwritten.
        rule.onNodeWithText("用户名").performTextReplacement("admin")
        rule.onNodeWithText("密码").performTextInput(password)
        rule.onNodeWithText("登录").performClick()
    }

    /**
     * The first 平仓 button belongs to position #101, as closingAPositionNeedsAdminThenRemovesIt
     * asserts.
     */
    private fun tapFirstClose() = rule.onAllNodesWithText("平仓").onFirst().performClick()

    private fun closeFirstPosition() {
        tapFirstClose()
        rule.onNodeWithText("确认").performClick()
    }

    @Before
    fun openPositions() {
        rule.onNodeWithText("Positions").performClick()
        rule.waitForText("模拟盘账户")
    }

    @Test
    fun accountGateAndPositionsShowFromPaperState() {
        rule.onNodeWithText("10,158.75").assertExists()
        listOf("+86.30", "+312.45", "41.20", "3.10%", "FILTERED", "拦截: quality gate below edge").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        rule.onNodeWithText("交易 57 · 胜率 56.1% · PF 1.42").assertExists()
        listOf("永续 x10", "66,480", "67,250.5", "0.015", "永续 x5", "现货", "保本价 149.2").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        // Two positions carry a break-even flag, and the third shows a break-even price instead.
        rule.onAllNodesWithText("BE").assertCountEquals(2)

        // The yc chip may sit off screen, hence the scroll. yc's paper state has no positions.
        rule.onNodeWithText("yc").performScrollTo().performClick()
        rule.waitForText("暂无模拟盘持仓")
    }

    @Test
    fun adminLogsInAndOut() {
        rule.onNodeWithText("管理员登录").performClick()
        // "short" keeps 登录 disabled. Appending makes the password long enough, and the stub then
        // rejects it with 401.
        rule.onNodeWithText("密码").performTextInput("short")
        rule.onNodeWithText("登录").assertIsNotEnabled()
        rule.onNodeWithText("密码").performTextInput("-but-wrong")
        rule.onNodeWithText("登录").assertIsEnabled().performClick()
        rule.waitForText("管理员账号或密码错误")

        rule.onNodeWithText("管理员登录").performClick()
        logIn()
        rule.waitForText("管理员登录成功")
        rule.onNodeWithText("ADMIN admin").assertExists()

        rule.onNodeWithText("退出").performClick()
        rule.waitForText("管理员已退出")
        rule.onNodeWithText("ADMIN admin").assertDoesNotExist()
    }

    @Test
    fun closingAPositionNeedsAdminThenRemovesIt() {
        tapFirstClose()
        rule.onNodeWithText("模拟盘管理员").assertExists()
        logIn()
        rule.waitForText("ADMIN admin")
        rule.mainClock.advanceTimeBy(5_000) // past the login snackbar's 4 s

        tapFirstClose()
        rule.onNodeWithText("确认平仓 #101").assertExists()
        rule.onNodeWithText("确认").performClick()
        rule.waitForText("平仓 #101 成功")
        closeFirstPosition() // within 2.1 s of the first write
        rule.mainClock.advanceTimeBy(5_000)
        rule.waitForText("操作过快：服务器限速 2 秒/次")
        waitForNoText("永续 x10")
        // Only the first close reached the account, adding #101's upnl to realized. The second was
        // refused with 429, so 2 of the 3 positions remain.
        assertEquals(312.45 + 115.58, paper().getJSONObject("account").getDouble("realized"), 1e-6)
        assertEquals(2, paper().getJSONArray("positions").length())
    }

    @Test
    fun serverRefusalsGiveTheirOwnMessages() {
        rule.onNodeWithText("管理员登录").performClick()
        logIn()
        rule.waitForText("ADMIN admin")
        rule.mainClock.advanceTimeBy(5_000)
        // From here every MASTER request, refreshes included, gets server.code, so each close
        // fails with that status.
        FakeServer().use { server ->
            System.setProperty("warroom.base.MASTER", server.base)
            for ((code, message) in listOf(
                403 to "平仓 #101 失败：请求校验未通过",
                401 to "平仓 #101 失败：管理员会话已失效，请重新登录",
                429 to "平仓 #101 被限速（too fast，2 秒/次），请稍后再试",
                500 to "平仓 #101 失败：HTTP 500",
            )) {
                server.code = code
                closeFirstPosition()
                rule.waitForText(message)
                rule.mainClock.advanceTimeBy(5_000) // past this snackbar's 4 s
                Thread.sleep(2_100) // past the phone's 2.1 s between writes
            }
        }
        val vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        // errMsg maps known exceptions to their own texts and an HttpException to its message.
        assertEquals("域名解析失败", vm.errMsg(UnknownHostException("master.warroom.example")))
        assertEquals("连接超时", vm.errMsg(SocketTimeoutException()))
        assertEquals("HTTP 502", vm.errMsg(HttpException(502, "HTTP 502")))
    }

    @Test
    fun autoSwitchNeedsAdminThenFollowsTheServer() {
        // The auto-trading switch is the only toggleable node. It starts on because engine.auto is
        // true in the state file.
        val switch = rule.onNode(isToggleable())
        switch.assertIsOn().performClick()
        rule.onNodeWithText("模拟盘管理员").assertExists()
        logIn()
        rule.waitForText("ADMIN admin")

        switch.performClick()
        rule.waitForText("关闭自动交易 成功")
        // The stub stores auto = (enabled == "1"), so this proves the app sent enabled other than
        // 1.
        assertEquals(false, paper().getJSONObject("engine").getBoolean("auto"))
        switch.assertIsOff()
    }
}
