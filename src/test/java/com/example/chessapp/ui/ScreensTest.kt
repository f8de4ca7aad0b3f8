package com.example.chessapp.ui

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chessapp.MainActivity
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.TransportType
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameViewModel
import com.example.chessapp.viewmodel.PuzzleFeedback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.net.ServerSocket
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)
    // A screen may say its title twice (heading and bottom bar), so any one match will do.
    private fun shows(id: Int) = rule.onAllNodesWithText(text(id)).onFirst().assertExists()
    // Screens scroll, so an entry below the fold is scrolled into view before the tap.
    private fun tap(id: Int) = rule.onNodeWithText(text(id)).performScrollTo().performClick()
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    private fun vm() = ViewModelProvider(rule.activity)[GameViewModel::class.java]

    // Quick game, continue and appearance are walked by GameJobsTest and AppearanceTest.
    @Test fun menuOpensEachDestination() {
        listOf(
            R.string.mode_ai_title to R.string.difficulty_label,
            R.string.puzzles_title to R.string.puzzle_press_start,
            R.string.mode_online_title to R.string.vsplayer_question,
            R.string.account_title to R.string.account_fingerprint,
        ).forEach { (entry, screen) ->
            tap(entry); shows(screen); back(); shows(R.string.quick_game_title)
        }
    }

    @Test fun settingsReachPermissionsFriendsAndHome() {
        // Friends starts presence at once when it may; no permission dialog gets in the way.
        shadowOf(rule.activity.application).grantPermissions(*AppPermissions.nearby)
        // The bottom bar is outside the scrolling content.
        rule.onNodeWithText(text(R.string.nav_about)).performClick()
        tap(R.string.permissions_card_title)
        shows(R.string.perm_nearby_title)
        back()
        rule.onNodeWithText(text(R.string.nav_friends)).performClick()
        shows(R.string.friends_empty_title)
        rule.onNodeWithText(text(R.string.nav_home)).performClick()
        shows(R.string.quick_game_title)
    }

    @Test fun vsAiSetupStartsAsBlackAndTheAiMovesFirst() {
        tap(R.string.mode_ai_title)
        tap(R.string.difficulty_easy)
        tap(R.string.color_black)
        rule.onNodeWithText("5+0").performScrollTo().performClick()
        tap(R.string.start_game)
        rule.waitUntil(10_000) { vm().uiState.value.lastMove != null }
        val state = vm().uiState.value
        assertEquals(GameMode.VS_AI, state.mode)
        assertEquals(PieceColor.BLACK, state.board.sideToMove)
        assertTrue(state.clockState!!.blackMillis <= 5 * 60_000)
        shows(R.string.your_turn)
    }

    @Test fun localSetupStartsWithTheChosenOrientationAndClock() {
        tap(R.string.mode_online_title)
        tap(R.string.vsplayer_same_device)
        tap(R.string.time_no_limit)
        tap(R.string.color_black)
        tap(R.string.start_game)
        assertEquals(GameMode.VS_PLAYER_LOCAL, vm().uiState.value.mode)
        assertTrue(vm().uiState.value.clockState!!.whiteMillis > 24 * 3_600_000L)
        // Black at the bottom: a1 is drawn above h8.
        assertTrue(rule.onNodeWithTag("sq0").getBoundsInRoot().top < rule.onNodeWithTag("sq63").getBoundsInRoot().top)
    }

    @Test fun connectionScreenHostsTheChosenGameOverWifi() {
        shadowOf(rule.activity.application).grantPermissions(*AppPermissions.nearby)
        val port = ServerSocket(0).use { it.localPort }
        rule.activity.getSharedPreferences("network", Context.MODE_PRIVATE).edit().putInt("lan_port", port).commit()
        tap(R.string.mode_online_title)
        tap(R.string.vsplayer_nearby)
        tap(R.string.mesh_via_wifi)
        rule.onNodeWithText("5+0").performScrollTo().performClick()
        tap(R.string.create_game_wait)
        shows(R.string.connecting_to_opponent)
        // A guest joins as a user would by typing the address; the clock then runs the chosen 5+0.
        val guest = GameViewModel().apply { init(rule.activity) }
        rule.runOnUiThread { guest.startVsPlayerNetwork(LanTransport(rule.activity), PieceColor.BLACK, TimeControl.BLITZ_5_0, false, "127.0.0.1:$port") }
        rule.waitUntil(10_000) { vm().uiState.value.clockState != null }
        val state = vm().uiState.value
        assertEquals(TransportType.LAN, state.activeTransport)
        assertEquals(PieceColor.WHITE, state.myColor)
        assertTrue(state.clockState!!.whiteMillis <= 5 * 60_000)
        // Exiting from the game-over dialog leaves the game, so the guest is told.
        rule.runOnUiThread { guest.resign() }
        rule.waitUntil(10_000) { vm().uiState.value.status == GameStatus.RESIGNATION }
        rule.onNode(hasText(text(R.string.exit)) and hasAnyAncestor(isDialog())).performClick()
        // The menu has nothing left to draw, so the main looper is run by hand until the guest hears.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); guest.uiState.value.opponentLeft }
        shows(R.string.quick_game_title)
        rule.runOnUiThread { guest.endNetworkSession() }
    }

    @Test fun puzzleHintRestartSolutionAndNext() {
        tap(R.string.puzzles_title)
        tap(R.string.puzzle_start)
        tap(R.string.puzzle_hint)
        // The hint selected a1, so one tap on a8 plays puzzle 1's mate.
        rule.onNodeWithTag("sq56").performScrollTo().performClick()
        shows(R.string.puzzle_solved)
        tap(R.string.puzzle_restart)
        assertEquals(PuzzleFeedback.NONE, vm().uiState.value.puzzleFeedback)
        tap(R.string.puzzle_show_solution)
        rule.onNodeWithText(text(R.string.puzzle_solution_prefix) + " a1a8").assertExists()
        tap(R.string.puzzle_next)
        shows(R.string.puzzle_find_best_black)
    }
}
