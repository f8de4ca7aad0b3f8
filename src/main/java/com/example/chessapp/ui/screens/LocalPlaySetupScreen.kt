/*
 * Lets the user pick a time control and which colour sits at the bottom of a shared board. Tapping
 * start hands both to onStart.
 */
package com.example.chessapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.ui.components.GlassScaffold

@Composable
fun LocalPlaySetupScreen(onBack: () -> Unit, onStart: (TimeControl, PieceColor) -> Unit) {
    // The remembered choices reset to 10+0 rapid and white each time the screen enters
    // composition.
    var tc by remember { mutableStateOf(TimeControl.RAPID_10_0) }
    // The colour drawn at the bottom of the shared board.
    var orientation by remember { mutableStateOf(PieceColor.WHITE) }
    GlassScaffold(title = stringResource(R.string.vsplayer_same_device), onBack = onBack) {
        TimeControlChoice(tc) { tc = it }
        ColorChoice(R.string.local_play_board_orientation, orientation) { orientation = it }
        // The values are read at tap time, so the latest choices are passed.
        StartButton { onStart(tc, orientation) }
    }
}
