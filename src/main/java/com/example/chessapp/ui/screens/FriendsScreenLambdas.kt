/*
 * Defines stored composable lambdas, each drawing one string resource as white Text inside a
 * RowScope, so callers can pass them as row content slots without building a new lambda at each
 * call site.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

/**
 * A single shared instance; stringResource is resolved during composition, so the label follows
 * the current locale.
 */
internal val meshViaBluetoothLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.mesh_via_bluetooth), color = Color.White
    )
}

internal val meshViaWifiLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.mesh_via_wifi), color = Color.White
    )
}

internal val accountCancelLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.account_cancel), color = Color.White
    )
}
