package dev.velratro.warroom

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StandInServerTest {
    @get:Rule(order = 0)
    val servers = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstRefreshShowsBothEnginesAndRefreshButtonFetchesAgain() {
        rule.waitForText("master-gw")
        rule.onNodeWithText("yc2-engine").assertExists()
        rule.onNodeWithText("10,158.75").assertExists()
        rule.onNodeWithText("9,873.40").assertExists()
        // The update time depends on the wall clock, so it is matched by pattern, not by value.
        val clock = Regex("\\d{2}:\\d{2}:\\d{2}")
        rule.onNode(SemanticsMatcher("update time") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { clock.matches(it.text) }
        }).assertExists()

        // The stub serves its in-memory state on every request, so this edit appears after the
        // next refresh, formatted with grouping as 12,345.67.
        servers.stub.server("MASTER").getJSONObject("ops").getJSONObject("local")
            .getJSONObject("engine").put("equity", 12345.67)
        rule.onNodeWithContentDescription("刷新").performClick()
        rule.waitForText("12,345.67")
    }

    @Test
    fun tappingYc2ChipShowsYc2Engines() {
        rule.waitForText("master-gw")
        rule.onNodeWithText("yc2").performClick()
        rule.waitForText("yc-node")
        rule.onNodeWithText("yc2-engine").assertExists()
        // MASTER's nodes must leave the screen once yc2 is chosen.
        rule.onNodeWithText("master-gw").assertDoesNotExist()
    }
}
