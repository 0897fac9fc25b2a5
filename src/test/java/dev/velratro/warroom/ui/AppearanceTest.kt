package dev.velratro.warroom.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.velratro.warroom.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppearanceTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun chosenThemeAndBackgroundApplyAtOnceAndAreKept() {
        rule.onNodeWithContentDescription("外观").performClick()
        rule.onNodeWithText("糖果").performClick()
        rule.onNodeWithText("晴海泳装").performClick()
        // 完成 closes the sheet, and the choices must already be in AppearanceState.
        rule.onNodeWithText("完成").performClick()
        rule.onNodeWithText("完成").assertDoesNotExist()
        assertEquals(CandyPalette, AppearanceState.palette)
        assertEquals(AppBackground.SWIM_DAY, AppearanceState.background)

        rule.activityRule.scenario.recreate() // a new activity: AppearanceState.initialize reads the preferences
        rule.waitForIdle()
        assertEquals(CandyPalette, AppearanceState.palette)
        assertEquals(AppBackground.SWIM_DAY, AppearanceState.background)
    }
}
