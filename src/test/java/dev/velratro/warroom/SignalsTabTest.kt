package dev.velratro.warroom

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalsTabTest {
    @get:Rule(order = 0)
    val servers = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun openSignals() {
        rule.onNodeWithText("Signals").performClick()
        // BTC's price showing means the signal cards have loaded.
        rule.waitForText("67,250.5")
    }

    @Test
    fun cardsShowEachSymbolsSignalAndHitRate() {
        listOf("做多", "0.912", "0.420", "58.3% n=120").forEach { rule.onNodeWithText(it).assertExists() }
        listOf("3,412.25", "做空", "-0.734", "54.7% n=96").forEach { rule.onNodeWithText(it).assertExists() }
        // Two symbols have a neutral signal.
        rule.onAllNodesWithText("观望").assertCountEquals(2)
    }

    @Test
    fun failedSignalShowsItsErrorAndMissingStatsShowDashes() {
        val master = servers.stub.server("MASTER")
        // With its entry gone, the stub answers 404 for BONKUSDT's signal, and that error replaces
        // the card's price and direction.
        master.getJSONObject("signals").remove("BONKUSDT")
        // With SOL's stats gone, only its 30m hit rate turns to dashes, while its signal still
        // shows.
        master.getJSONObject("stats").remove("SOLUSDT")
        rule.onNodeWithContentDescription("刷新").performClick()

        rule.waitForText("HTTP 404")
        rule.onNodeWithText("BONK").assertExists()
        rule.onNodeWithText("0.00002314").assertDoesNotExist()
        rule.onNodeWithText("148.62").assertExists()
        rule.onNodeWithText("0.118").assertExists()
        rule.onNodeWithText("51.2% n=81").assertDoesNotExist()
        rule.onAllNodesWithText("--").assertCountEquals(3) // BONK's price and direction, SOL's 30m hit rate
        rule.onNodeWithText("58.3% n=120").assertExists()
    }
}
