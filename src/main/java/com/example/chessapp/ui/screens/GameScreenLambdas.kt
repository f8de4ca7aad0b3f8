/*
 * Provides button label content: each value is a composable lambda with a RowScope receiver, so it
 * fits a Row-based button's content slot, and draws one string resource as white text. The text is
 * resolved through stringResource during composition, so it follows the current configuration's
 * locale; some labels also apply the theme's titleMedium style, while the rest inherit the
 * surrounding text style.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * Has no style argument, so its size comes from the enclosing text style.
 */
val ResignButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.resign), color = Color.White) }

val BackToMenuLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back_to_menu), color = Color.White, style = MaterialTheme.typography.titleMedium) }

val BackToMenuShortLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back_to_menu_short), color = Color.White, style = MaterialTheme.typography.titleMedium) }

val RematchAcceptLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.rematch_accept), color = Color.White, style = MaterialTheme.typography.titleMedium) }

val RematchDeclineLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.rematch_decline), color = Color.White, style = MaterialTheme.typography.titleMedium) }

val ChatButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_button), color = Color.White) }

val AcceptLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.accept), color = Color.White) }

val DeclineLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.decline), color = Color.White) }

val PlayAgainLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.play_again), color = Color.White, style = MaterialTheme.typography.titleMedium) }

val RematchOfferLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.rematch_offer), color = Color.White, style = MaterialTheme.typography.titleMedium) }

/**
 * Draws the same text and style as BackToMenuShortLabel; being a separate value, either can change
 * without the other.
 */
val BackToMenuShortEndLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back_to_menu_short), color = Color.White, style = MaterialTheme.typography.titleMedium) }
