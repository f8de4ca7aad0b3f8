/*
 * Asks whether the second player uses this same device or a nearby one, and calls onLocal or
 * onNearby to match. Both entries pass null as MenuEntry's second argument, and the scaffold's
 * back action calls onBack.
 */
package com.example.chessapp.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.ui.components.GlassScaffold

@Composable
fun VsPlayerChoiceScreen(onNearby: () -> Unit, onLocal: () -> Unit, onBack: () -> Unit) {
    GlassScaffold(title = stringResource(R.string.vsplayer_title), onBack = onBack) {
        Text(stringResource(R.string.vsplayer_question), color = Color.White, style = MaterialTheme.typography.titleMedium)
        MenuEntry(R.string.vsplayer_same_device, null, onLocal)
        MenuEntry(R.string.vsplayer_nearby, null, onNearby)
    }
}
