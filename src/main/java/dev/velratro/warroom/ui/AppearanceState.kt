/*
 * Holds the chosen theme and background as Compose state and saves each choice under its enum name
 * in private shared preferences. initialize must run first: it keeps the application context and
 * restores saved values. Until then, the select functions change state only and persist nothing.
 */
package dev.velratro.warroom.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf

object AppearanceState {
    private const val PrefsName = "warroom_appearance"
    private const val ThemeKey = "theme"
    private const val BackgroundKey = "background"

    private var context: Context? = null
    private val themeState = mutableStateOf(AppearanceTheme.SKY)
    private val backgroundState = mutableStateOf(AppBackground.ANIME)

    val theme: AppearanceTheme get() = themeState.value
    val background: AppBackground get() = backgroundState.value
    /**
     * Derived from theme on each read, so adding an AppearanceTheme entry needs a branch here.
     */
    val palette: WarRoomPalette get() = when (theme) {
        AppearanceTheme.SKY -> SkyPalette
        AppearanceTheme.CANDY -> CandyPalette
        AppearanceTheme.MINT -> MintPalette
    }

    fun initialize(appContext: Context) {
        context = appContext.applicationContext
        val prefs = context!!.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
        // A missing key, or a stored name that is no longer an enum entry, makes valueOf throw;
        // runCatching turns that into SKY.
        themeState.value = runCatching {
            AppearanceTheme.valueOf(prefs.getString(ThemeKey, null).orEmpty())
        }.getOrDefault(AppearanceTheme.SKY)
        backgroundState.value = runCatching {
            AppBackground.valueOf(prefs.getString(BackgroundKey, null).orEmpty())
        }.getOrDefault(AppBackground.ANIME)
    }

    fun selectTheme(value: AppearanceTheme) {
        themeState.value = value
        context?.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
            ?.edit()?.putString(ThemeKey, value.name)?.apply()
    }

    fun selectBackground(value: AppBackground) {
        backgroundState.value = value
        context?.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
            ?.edit()?.putString(BackgroundKey, value.name)?.apply()
    }
}
