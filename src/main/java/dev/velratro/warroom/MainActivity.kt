/*
 * Starts the app and builds its main screen. The activity first loads the appearance state, then
 * styles the system bars, and only then hands drawing to Compose through AdminApp and
 * WarRoomTheme. MainScreen gets one AppViewModel and passes it to the header and to whichever of
 * the three tabs is selected. It also shows the view model's event stream as snackbars. The bottom
 * bar and the header button change local state that picks the tab and shows the appearance dialog.
 */
package dev.velratro.warroom

import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CandlestickChart
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.lifecycle.viewmodel.compose.viewModel

import dev.velratro.warroom.ui.AppHeader
import dev.velratro.warroom.ui.AppearanceBackground
import dev.velratro.warroom.ui.AppearanceDialog
import dev.velratro.warroom.ui.AppearanceState
import dev.velratro.warroom.ui.WarRoomTheme
import dev.velratro.warroom.ui.navigationBg
import dev.velratro.warroom.ui.screens.PositionsTab
import dev.velratro.warroom.ui.screens.SignalsTab
import dev.velratro.warroom.ui.screens.WarRoomTab

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so this setup is finished before any composable in the tree
        // first runs.
        AppearanceState.initialize(applicationContext)
        // The suppression covers the deprecated statusBarColor, navigationBarColor and
        // systemUiVisibility setters used in this block.
        @Suppress("DEPRECATION")
        window.apply {
            statusBarColor = Color.rgb(245, 248, 255)
            navigationBarColor = Color.TRANSPARENT
            // The light-bar flags ask the system for dark icons, so they stay readable on the pale
            // status bar color and on the transparent navigation bar over the app background.
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        setContent { AdminApp() }
    }
}

@Composable
fun AdminApp() {
    WarRoomTheme { MainScreen() }
}

@Composable
fun MainScreen(vm: AppViewModel = viewModel()) {
    // rememberSaveable keeps the tab index (0 War Room, 1 Positions, 2 Signals) across
    // configuration changes and activity recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember is used here, so an open appearance dialog is closed again after the activity
    // is recreated.
    var appearanceOpen by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }

    // Show view-model events as snackbars for as long as the screen is composed
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is dismissed, so collect takes the next event
        // only after that, and events appear one at a time in arrival order.
        vm.events.collect { snackbar.showSnackbar(it) }
    }

    Box(Modifier.fillMaxSize()) {
        // Drawn first inside the Box so it sits behind the Scaffold, whose transparent container
        // lets it show through.
        AppearanceBackground()

        Scaffold(
            topBar = { AppHeader(vm, onAppearanceClick = { appearanceOpen = true }) },
            bottomBar = {
                NavigationBar(containerColor = navigationBg) {
                    NavigationBarItem(tab == 0, { tab = 0 },
                        { Icon(Icons.Default.Dashboard, null) }, label = { Text("War Room") })
                    NavigationBarItem(tab == 1, { tab = 1 },
                        { Icon(Icons.Default.SwapVert, null) }, label = { Text("Positions") })
                    NavigationBarItem(tab == 2, { tab = 2 },
                        { Icon(Icons.Default.CandlestickChart, null) }, label = { Text("Signals") })
                }
            },
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = ComposeColor.Transparent,
        ) { pad ->
            Box(Modifier.fillMaxSize().padding(pad)) {
                // An index outside 0 to 2 matches no branch and leaves the content area empty.
                when (tab) {
                    0 -> WarRoomTab(vm)
                    1 -> PositionsTab(vm)
                    2 -> SignalsTab(vm)
                }
            }
        }
    }

    if (appearanceOpen) {
        AppearanceDialog(onDismiss = { appearanceOpen = false })
    }
}
