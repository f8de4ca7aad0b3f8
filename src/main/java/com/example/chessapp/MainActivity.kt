/*
 * Sets up the app's single activity and the Compose navigation graph that links the menu, setup,
 * settings, social, puzzle and game screens. One GameViewModel is created at the top and handed to
 * the screens that need it. Menu and setup callbacks first call a start method on that view model
 * (AI, local, network or puzzle) and then navigate. The "game" and "puzzleSolve" routes only
 * render whatever match the view model already holds. Back actions either pop one entry or pop to
 * "menu" so that the finished flow's screens leave the back stack.
 */
package com.example.chessapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.TransportType
import com.example.chessapp.network.Transports
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.stats.Stats
import com.example.chessapp.ui.screens.AccountScreen
import com.example.chessapp.ui.screens.AppearanceScreen
import com.example.chessapp.ui.screens.ConnectionScreen
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.screens.GameScreen
import com.example.chessapp.ui.screens.LocalPlaySetupScreen
import com.example.chessapp.ui.screens.MainMenuScreen
import com.example.chessapp.ui.screens.PermissionsScreen
import com.example.chessapp.ui.screens.PuzzleSolveScreen
import com.example.chessapp.ui.screens.SettingsScreen
import com.example.chessapp.ui.screens.VsAiSetupScreen
import com.example.chessapp.ui.screens.VsPlayerChoiceScreen
import com.example.chessapp.ui.theme.ChessAppTheme
import com.example.chessapp.viewmodel.GameViewModel

/**
 * Builds the NavHost whose routes are plain strings, with every game-starting callback wired to
 * the shared view model.
 */
@Composable
fun AppNavHost() {
    val navController = rememberNavController()
    // The view model is scoped to this owner, so every destination below reads the same instance.
    // Without an owner in composition this throws instead of creating an unscoped one.
    val viewModelOwner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    val vm: GameViewModel = viewModel(viewModelOwner)

    // One-time view model initialisation with the current context.
    val ctx = LocalContext.current
    // The Unit key runs this once each time AppNavHost enters composition, not on recompositions.
    // After an activity recreation the retained view model gets init called again.
    LaunchedEffect(Unit) { vm.init(ctx) }

    NavHost(navController, startDestination = "menu") {
        composable("menu") {
            // The puzzle button resumes the id stored by Stats and falls back to puzzle 1 when
            // that lookup returns null. If both lookups return null, nothing is started and no
            // navigation happens.
            MainMenuScreen(
                vm = vm,
                onStartOnline   = { navController.navigate("game") },
                onCreateGame    = {
                    vm.startVsAi(AiDifficulty.MEDIUM, PieceColor.WHITE, TimeControl.RAPID_10_0)
                    navController.navigate("game")
                },
                onVsAi          = { navController.navigate("vsAiSetup") },
                onPuzzle        = {
                    val savedId = Stats.lastPuzzleId()
                    val puzzle  = PuzzleRepository.byId(ctx, savedId) ?: PuzzleRepository.byId(ctx, 1)
                    if (puzzle != null) { vm.startPuzzle(puzzle); navController.navigate("puzzleSolve") }
                },
                onVsPlayer      = {
                    // "VS PLAYER" → choice screen: LOCAL or NEARBY
                    navController.navigate("vsPlayerChoice")
                },
                onSettings      = { navController.navigate("settings") },
                onAccount       = { navController.navigate("account") },
                onFriends       = { navController.navigate("friends") },
            )
        }
        // "Home" pops back to the existing menu entry without recreating it. "Friends" first pops
        // to the menu and then pushes friends, so Back from friends returns to the menu rather
        // than to settings.
        composable("settings") {
            SettingsScreen(
                onBack        = { navController.popBackStack() },
                onHome        = { navController.popBackStack("menu", inclusive = false) },
                onFriends     = { navController.popBackStack("menu", inclusive = false); navController.navigate("friends") },
                onPermissions = { navController.navigate("permissions") },
                onAppearance  = { navController.navigate("appearance") },
            )
        }
        composable("permissions") {
            PermissionsScreen(onBack = { navController.popBackStack() })
        }
        composable("appearance") {
            AppearanceScreen(onBack = { navController.popBackStack() })
        }
        composable("account") {
            AccountScreen(onBack = { navController.popBackStack() })
        }
        composable("friends") {
            // The isBle flag picks the BLE or LAN transport. Guests joining from this screen
            // always get BLITZ_5_0, unlike the connection screen, which passes the chosen control
            // through.
            FriendsScreen(
                onBack    = { navController.popBackStack() },
                // Joining a discovered host starts a VS PLAYER game as BLACK (guest).
                onPlayWithFriend = { address, isBle ->
                    val transport = if (isBle) Transports.ble(ctx) else Transports.lan(ctx)
                    vm.startVsPlayerNetwork(transport, PieceColor.BLACK, TimeControl.BLITZ_5_0, isHost = false, address = address)
                    navController.navigate("game")
                },
                onHomeClick     = { navController.popBackStack("menu", inclusive = false) },
                onSettingsClick = { navController.popBackStack("menu", inclusive = false); navController.navigate("settings") },
            )
        }
        composable("vsAiSetup") {
            VsAiSetupScreen(
                onBack  = { navController.popBackStack() },
                onStart = { difficulty, color, tc ->
                    vm.startVsAi(difficulty, color, tc)
                    navController.navigate("game")
                },
            )
        }
        // Exiting pops straight to the menu, which removes any setup, choice or connection screens
        // stacked between it and the game.
        composable("game") {
            GameScreen(
                viewModel = vm,
                onExit   = { navController.popBackStack("menu", inclusive = false) },
            )
        }
        // Choosing the next puzzle swaps it into the view model without navigating, so this same
        // destination redraws with the new puzzle.
        composable("puzzleSolve") {
            PuzzleSolveScreen(
                vm    = vm,
                onBack = { navController.popBackStack("menu", inclusive = false) },
                onNext = { next -> vm.startPuzzle(next) },
            )
        }
        // Only branches to the local or nearby setup; no game state changes here.
        composable("vsPlayerChoice") {
            VsPlayerChoiceScreen(
                onNearby   = { navController.navigate("connectionNearby") },
                onLocal    = { navController.navigate("localPlaySetup") },
                onBack     = { navController.popBackStack() },
            )
        }
        composable("localPlaySetup") {
            LocalPlaySetupScreen(
                onBack  = { navController.popBackStack() },
                onStart = { tc, orientation ->
                    vm.startVsPlayerLocal(tc, orientation)
                    navController.navigate("game")
                },
            )
        }
        composable("connectionNearby") {
            // The host builds the match with the chosen time control.
            val bleTransport = remember { Transports.ble(ctx) }
            val lanTransport = remember { Transports.lan(ctx) }
            // Because of remember, both transports live for as long as this destination stays in
            // composition. The instance the screen uses for hosting or discovery is therefore the
            // same one passed to the view model. Hosts always play WHITE and joiners always play
            // BLACK.
            ConnectionScreen(
                bleTransport  = bleTransport,
                lanTransport  = lanTransport,
                onHost        = { transport, tc ->
                    val t = if (transport == TransportType.BLUETOOTH) bleTransport else lanTransport
                    vm.startVsPlayerNetwork(t, PieceColor.WHITE, tc, isHost = true)
                    navController.navigate("game")
                },
                onJoin        = { transport, tc, address ->
                    val t = if (transport == TransportType.BLUETOOTH) bleTransport else lanTransport
                    vm.startVsPlayerNetwork(t, PieceColor.BLACK, tc, isHost = false, address = address)
                    navController.navigate("game")
                },
                onBack        = { navController.popBackStack() },
            )
        }
    }
}

/**
 * The only activity, which hosts the Compose tree.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme wraps the whole navigation graph, so every destination shares it.
        setContent { ChessAppTheme { AppNavHost() } }
    }
}
