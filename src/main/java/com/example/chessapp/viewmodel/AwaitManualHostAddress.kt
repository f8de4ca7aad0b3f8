/*
 * Polls the LAN transport up to 20 times, 250 ms apart, and stores the first non-null host address
 * in the UI state; if none appears, nothing changes.
 */
package com.example.chessapp.viewmodel

import com.example.chessapp.network.LanTransport
import kotlinx.coroutines.delay

internal suspend fun awaitManualHostAddress(lan: LanTransport, model: GameViewModel) {
    for (i in 0 until 20) {
        val selfAddress = lan.getHostAddressForManualEntry()
        if (selfAddress != null) {
            model._uiState.value = model._uiState.value.copy(lanHostAddress = selfAddress)
            return
        }
        delay(250L)
    }
}
