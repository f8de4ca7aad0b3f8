/*
 * Builds the main menu from MenuEntry cards, each calling one navigation callback, with the Home
 * tab marked in the bottom bar. The view model's state is collected only to decide whether the
 * continue entry appears. MenuEntry is also the card type the settings screen uses.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.ui.components.AppBottomBar
import com.example.chessapp.ui.components.BottomTab
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.viewmodel.GameViewModel

@Composable
fun MainMenuScreen(
    vm: GameViewModel,
    onStartOnline: () -> Unit,
    onCreateGame: () -> Unit,
    onVsAi: () -> Unit,
    onPuzzle: () -> Unit,
    onVsPlayer: () -> Unit,
    onSettings: () -> Unit,
    onAccount: () -> Unit,
    onFriends: () -> Unit,
) {
    // collectAsState recomposes the menu whenever uiState emits, so the continue entry follows
    // gameStarted.
    val state by vm.uiState.collectAsState()
    GlassScaffold(
        title = stringResource(R.string.app_title),
        bottomBar = { AppBottomBar(BottomTab.HOME, {}, onFriends, onSettings) },
    ) {
        // Cards appear in this order, and each is wired to the callback passed beside it.
        MenuEntry(R.string.quick_game_title, R.string.quick_game_subtitle, onCreateGame)
        // Continue only makes sense while the shared view model holds a game.
        if (state.gameStarted) MenuEntry(R.string.continue_game_title, R.string.continue_game_subtitle, onStartOnline)
        MenuEntry(R.string.mode_ai_title, R.string.mode_ai_subtitle, onVsAi)
        MenuEntry(R.string.puzzles_title, R.string.puzzles_subtitle, onPuzzle)
        MenuEntry(R.string.mode_online_title, R.string.mode_online_subtitle, onVsPlayer)
        // A null subtitle shows the title alone.
        MenuEntry(R.string.account_title, null, onAccount)
    }
}

/** A tappable card with a title and an optional dimmer subtitle; the menus of the app are made of these. */
@Composable
internal fun MenuEntry(title: Int, subtitle: Int?, onClick: () -> Unit) {
    // clickable goes in through GlassCard's modifier, which wraps the glass background, so the
    // whole card is the tap target.
    GlassCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(stringResource(title), color = Color.White, style = MaterialTheme.typography.titleMedium)
        if (subtitle != null) {
            Text(stringResource(subtitle), color = Color.White.copy(alpha = 0.65f), style = MaterialTheme.typography.bodySmall)
        }
    }
}
