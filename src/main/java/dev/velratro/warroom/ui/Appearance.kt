/*
 * Draws the app-wide backdrop and the picker that changes it. AppearanceBackground reads
 * AppearanceState.background and paints either a cropped drawable or a fill built from the shared
 * theme colors. AppearanceDialog wraps AppearanceSection in an AlertDialog, and the section lists
 * one chip for each AppearanceTheme and AppBackground entry. A chip click calls
 * AppearanceState.selectTheme or selectBackground straight away; nothing here holds the choice
 * back or restores it on dismiss.
 */
package dev.velratro.warroom.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.velratro.warroom.R

@Composable
fun AppearanceBackground() {
    // Fills all the space its parent gives and draws exactly one layer, picked by the when below.
    Box(Modifier.fillMaxSize()) {
        // 全站统一壁纸 — the backdrop chosen in AppearanceState.
        when (AppearanceState.background) {
            // Crop scales the image to cover the whole box with its aspect ratio kept and clips
            // what overflows; the null description marks the image as decorative.
            AppBackground.ANIME -> Image(
                painterResource(R.drawable.market_background), null,
                Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            // Paints a solid bg fill, then a gradient over it. With default ends the gradient runs
            // from top-left to bottom-right through four evenly spaced stops, so bg shows through
            // the translucent glow and accent stops.
            AppBackground.AURORA -> Box(
                Modifier.fillMaxSize().background(bg).background(
                    Brush.linearGradient(
                        listOf(bg, themeGlow.copy(alpha = 0.28f),
                               accent.copy(alpha = 0.18f), Color.White)
                    )
                )
            )
            AppBackground.CLEAN -> Box(Modifier.fillMaxSize().background(bg))
            // The SWIM branches mirror ANIME and differ only in the drawable.
            AppBackground.SWIM_DAY -> Image(
                painterResource(R.drawable.swim_day_background), null,
                Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            AppBackground.SWIM_SUNSET -> Image(
                painterResource(R.drawable.swim_sunset_background), null,
                Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            AppBackground.SWIM_MOON -> Image(
                painterResource(R.drawable.swim_moon_background), null,
                Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Appearance picker dialog — tweaks visuals only. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppearanceDialog(onDismiss: () -> Unit) {
    // Dismissing the dialog and pressing the confirm button both call onDismiss; there is no
    // cancel, because every chip applies its choice at once.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("外观", color = textPrimary, fontWeight = FontWeight.Bold) },
        text = { AppearanceSection() },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("完成")
            }
        },
        containerColor = cardBg,
        titleContentColor = textPrimary,
        textContentColor = muted,
    )
}

@Composable
fun AppearanceSection() {
  SettingsSection(
    title = "外观 · 极简冷色多主题",
    trailing = null,
    collapsible = false,
    initiallyExpanded = true,
  ) {
    Column(
      modifier = Modifier.fillMaxWidth(),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "主题",
        color = textPrimary,
        fontWeight = FontWeight.SemiBold,
      )
      Spacer(
        modifier = Modifier.height(
            height = 8.dp,
          ),
      )
      Row(
        horizontalArrangement = Arrangement.spacedBy(
            space = 8.dp,
          ),
        verticalAlignment = Alignment.Top,
      ) {
        // One chip per theme, in declaration order; === works because each enum entry is a single
        // instance.
        AppearanceTheme.entries.forEach { theme ->
          FilterChip(
            selected = AppearanceState.theme === theme,
            onClick = { AppearanceState.selectTheme(theme) },
            label = { Text(theme.label) },
            colors = FilterChipDefaults.filterChipColors(
              selectedContainerColor = accent.copy(
                alpha = 0.18f,
              ),
              selectedLabelColor = accent,
            ),
          )
        }
      }
      Spacer(
        modifier = Modifier.height(
            height = 16.dp,
          ),
      )
      Text(
        text = "背景",
        color = textPrimary,
        fontWeight = FontWeight.SemiBold,
      )
      Spacer(
        modifier = Modifier.height(
            height = 8.dp,
          ),
      )
      Column(
        verticalArrangement = Arrangement.spacedBy(
            space = 6.dp,
          ),
      ) {
        // Backgrounds stack vertically as full-width chips: six rows, 6.dp apart, for the current
        // enum.
        AppBackground.entries.forEach { background ->
          FilterChip(
            selected = AppearanceState.background === background,
            onClick = { AppearanceState.selectBackground(background) },
            label = { Text(background.label) },
            modifier = Modifier.fillMaxWidth(),
            colors = FilterChipDefaults.filterChipColors(
              selectedContainerColor = accent.copy(
                alpha = 0.18f,
              ),
              selectedLabelColor = accent,
            ),
          )
        }
      }
    }
  }
}
