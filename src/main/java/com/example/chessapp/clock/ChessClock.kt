package com.example.chessapp.clock

import com.example.chessapp.engine.PieceColor

enum class TimeControl(val initialMillis: Long, val incrementMillis: Long) {
    BLITZ_5_0(5 * 60_000L, 0),
    RAPID_10_0(10 * 60_000L, 0),
    NO_LIMIT(365L * 24 * 60 * 60_000, 0),
}

data class ClockState(val whiteMillis: Long, val blackMillis: Long, val running: PieceColor?)

/** Pure clock: time comes from [now]; the caller polls [state] to tick. */
class ChessClock(val timeControl: TimeControl, private val now: () -> Long = { System.currentTimeMillis() }) {
    private var white = timeControl.initialMillis
    private var black = timeControl.initialMillis
    private var running: PieceColor? = null
    private var since = 0L

    // Charges the time since the last reading to the running side. An unlimited clock stays at a full
    // year, which the game screen shows as infinity.
    private fun settle() {
        val t = now()
        val used = t - since
        since = t
        if (timeControl == TimeControl.NO_LIMIT) return
        when (running) {
            PieceColor.WHITE -> white = (white - used).coerceAtLeast(0)
            PieceColor.BLACK -> black = (black - used).coerceAtLeast(0)
            null -> {}
        }
    }

    fun start(side: PieceColor) {
        settle()
        running = side
    }

    fun switchAfterMove(mover: PieceColor) {
        settle()
        if (mover == PieceColor.WHITE) white += timeControl.incrementMillis else black += timeControl.incrementMillis
        running = mover.opposite()
    }

    fun stop() {
        settle()
        running = null
    }

    fun state(): ClockState {
        settle()
        return ClockState(white, black, running)
    }

    fun timedOutSide(): PieceColor? {
        settle()
        return if (white == 0L) PieceColor.WHITE else if (black == 0L) PieceColor.BLACK else null
    }
}
