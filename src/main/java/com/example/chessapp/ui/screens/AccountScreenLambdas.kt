/*
 * Defines reusable composable content lambdas for the account screen, each drawing white text,
 * mostly from string resources. Because they are stored as values rather than declared as
 * functions, callers can pass them directly as content slots. RowScope receivers limit use to
 * Row-scoped slots, while the ColumnScope section stacks its texts vertically.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

/**
 * Uses bodySmall, unlike the other row labels here, which fall back to the surrounding text style.
 */
val accountEditProfileLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.account_edit_profile),
        color = Color.White,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The checkmark is a literal, not a string resource, so it is the same in every locale.
 */
val accountCheckmarkLabel: @Composable RowScope.() -> Unit = {
    Text("✓", color = Color.White)
}

val accountChooseLevelLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.account_choose_level),
        color = Color.White,
    )
}

/**
 * The hint sits below the title in white at 55% alpha, so it reads dimmer than the title.
 */
val accountTrustedKeysSection: @Composable ColumnScope.() -> Unit = {
    Text(
        stringResource(R.string.account_trusted_keys_title),
        color = Color.White,
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        stringResource(R.string.account_trusted_keys_hint),
        color = Color.White.copy(alpha = 0.55f),
        style = MaterialTheme.typography.bodySmall,
    )
}

val accountCopyFingerprintLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.account_copy_fingerprint),
        color = Color.White,
    )
}

val accountConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.account_confirm),
        color = Color.White,
    )
}

val accountCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.account_cancel),
        color = Color.White,
    )
}
