/*
 * Settings hub titled with the nav_about string. It shows two menu cards, permissions and
 * appearance, and a bottom bar with the SETTINGS tab marked.
 */
package com.example.chessapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.ui.components.AppBottomBar
import com.example.chessapp.ui.components.BottomTab
import com.example.chessapp.ui.components.GlassScaffold

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onHome: () -> Unit,
    onFriends: () -> Unit,
    onPermissions: () -> Unit,
    onAppearance: () -> Unit,
) {
    GlassScaffold(
        title = stringResource(R.string.nav_about),
        onBack = onBack,
        bottomBar = { AppBottomBar(BottomTab.SETTINGS, onHome, onFriends, {}) },
    ) {
        MenuEntry(R.string.permissions_card_title, null, onPermissions)
        MenuEntry(R.string.appearance_title, R.string.appearance_subtitle, onAppearance)
    }
}
