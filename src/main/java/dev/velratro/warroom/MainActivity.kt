package dev.velratro.warroom

import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import dev.velratro.warroom.ui.AppearanceState

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppearanceState.initialize(applicationContext)
        @Suppress("DEPRECATION")
        window.apply {
            statusBarColor = Color.rgb(245, 248, 255)
            navigationBarColor = Color.TRANSPARENT
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        setContent { AdminApp() }
    }
}
