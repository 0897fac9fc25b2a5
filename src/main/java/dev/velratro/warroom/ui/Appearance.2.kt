package dev.velratro.warroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
        AppearanceTheme.entries.forEach { theme ->
          FilterChip(
            selected = AppearanceState.theme === theme,
            onClick = { AppearanceState.theme = theme },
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
        AppBackground.entries.forEach { background ->
          FilterChip(
            selected = AppearanceState.background === background,
            onClick = { AppearanceState.background = background },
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
