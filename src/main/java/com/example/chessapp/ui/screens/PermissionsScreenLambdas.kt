/*
 * Reusable Row-scoped composable lambdas that each render one localized string resource as white
 * text, ready to pass wherever a RowScope content slot is expected.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * The string is looked up at composition, so the label follows the current locale.
 */
val GrantPermissionLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.perm_grant), color = Color.White) }

val CopyLogLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.diag_copy_log), color = Color.White) }
