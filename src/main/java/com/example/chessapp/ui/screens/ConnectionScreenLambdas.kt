/*
 * Holds composable label lambdas for the connection screen, each showing localized text from
 * string resources.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

val friendsRefreshLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.friends_refresh), color = Color.White)
}

val grantAccessLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.grant_access), color = Color.White)
}

/**
 * With no receiver and no explicit color or style, this label takes both from the calling context
 * and can be used in any composable slot.
 */
val lanManualLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.lan_manual_label))
}

/**
 * titleMedium makes this label and the join label larger than the plain white row labels above.
 */
val createGameWaitLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.create_game_wait), color = Color.White, style = MaterialTheme.typography.titleMedium)
}

val joinGameLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.join_game), color = Color.White, style = MaterialTheme.typography.titleMedium)
}
