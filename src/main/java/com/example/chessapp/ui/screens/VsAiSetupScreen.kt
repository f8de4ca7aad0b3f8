/*
 * Collects the difficulty, colour and time control for a game against the AI, and passes them to
 * onStart only when the start button is pressed. VsAiSetupScreen keeps the three picks in
 * remembered Compose state. Each picker gets the current value and a lambda that writes it back,
 * so a tap recomposes its row with the new choice filled. Choice is the generic labelled row of
 * buttons; ColorChoice and TimeControlChoice are fixed versions of it for one enum each.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold

/**
 * remember keeps the picks across recompositions, but only while the screen stays in the
 * composition; leaving and coming back resets them to the defaults.
 */
@Composable
fun VsAiSetupScreen(onBack: () -> Unit, onStart: (AiDifficulty, PieceColor, TimeControl) -> Unit) {
    // Defaults are those of the menu's quick game.
    var difficulty by remember { mutableStateOf(AiDifficulty.MEDIUM) }
    var color by remember { mutableStateOf(PieceColor.WHITE) }
    var tc by remember { mutableStateOf(TimeControl.RAPID_10_0) }
    GlassScaffold(title = stringResource(R.string.vsai_title), onBack = onBack) {
        Choice(R.string.difficulty_label, AiDifficulty.entries, difficulty, { difficulty = it }) {
            // The when is an expression with no else branch, so a new AiDifficulty entry will not
            // compile until it gets a label here.
            val id = when (it) {
                AiDifficulty.EASY -> R.string.difficulty_easy
                AiDifficulty.MEDIUM -> R.string.difficulty_medium
                AiDifficulty.HARD -> R.string.difficulty_hard
                AiDifficulty.EXPERT -> R.string.difficulty_expert
            }
            Text(stringResource(id), color = Color.White)
        }
        ColorChoice(R.string.your_color, color) { color = it }
        TimeControlChoice(tc) { tc = it }
        // The lambda reads the state-backed variables when it is clicked, so onStart gets the
        // latest picks, not the ones from the first composition.
        StartButton { onStart(difficulty, color, tc) }
    }
}

/** A label over one button per option; the chosen one is filled. */
@Composable
internal fun <T> Choice(label: Int, options: List<T>, selected: T, onSelect: (T) -> Unit, content: @Composable RowScope.(T) -> Unit) {
    Text(stringResource(label), color = Color.White, style = MaterialTheme.typography.titleMedium)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (option in options) {
            // Selection is tested with equals, so two equal options would both be drawn filled.
            // Each button has weight 1f, so the row is split evenly whatever the number of
            // options.
            if (option == selected) GlassButton({ onSelect(option) }, Modifier.weight(1f)) { content(option) }
            else GlassOutlinedButton({ onSelect(option) }, Modifier.weight(1f)) { content(option) }
        }
    }
}

/**
 * Any colour other than WHITE is labelled black.
 */
@Composable
internal fun ColorChoice(label: Int, selected: PieceColor, onSelect: (PieceColor) -> Unit) =
    Choice(label, PieceColor.entries, selected, onSelect) {
        Text(stringResource(if (it == PieceColor.WHITE) R.string.color_white else R.string.color_black), color = Color.White)
    }

/**
 * Example: initialMillis 600000 and incrementMillis 5000 give "10+5". Integer division drops
 * remainders, so 90000 ms would show as 1 minute.
 */
@Composable
internal fun TimeControlChoice(selected: TimeControl, onSelect: (TimeControl) -> Unit) =
    Choice(R.string.time_control_label, TimeControl.entries, selected, onSelect) {
        // Minutes+seconds is written the same in every language, so only "no limit" is a resource.
        val text = if (it == TimeControl.NO_LIMIT) stringResource(R.string.time_no_limit)
        else "${it.initialMillis / 60_000}+${it.incrementMillis / 1000}"
        Text(text, color = Color.White)
    }

@Composable
internal fun StartButton(onClick: () -> Unit) {
    GlassButton(onClick, Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.start_game), color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
}
