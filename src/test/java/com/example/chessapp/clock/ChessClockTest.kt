/*
 * Drives ChessClock with a time source the test controls, a lambda over a local var, so each step
 * sets the milliseconds by hand and reads back state() and timedOutSide().
 */
package com.example.chessapp.clock

import com.example.chessapp.engine.PieceColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChessClockTest {
    @Test
    fun countsDownTheSideToMoveAndReportsRunOut() {
        var time = 0L
        val clock = ChessClock(TimeControl.BLITZ_5_0) { time }
        clock.start(PieceColor.WHITE)
        time = 1_000
        clock.switchAfterMove(PieceColor.WHITE)
        time = 3_000
        // White ran from 0 to 1 000 ms and Black from 1 000 to 3 000 ms, so each side's 300 000 ms
        // becomes 299 000 and 298 000.
        assertEquals(ClockState(299_000, 298_000, PieceColor.BLACK), clock.state())
        assertNull(clock.timedOutSide())
        time = 400_000
        assertEquals(0L, clock.state().blackMillis)
        assertEquals(PieceColor.BLACK, clock.timedOutSide())
    }

    @Test
    fun unlimitedClockStaysFull() {
        var time = 0L
        val clock = ChessClock(TimeControl.NO_LIMIT) { time }
        clock.start(PieceColor.WHITE)
        time = 60_000
        assertEquals(TimeControl.NO_LIMIT.initialMillis, clock.state().whiteMillis)
    }
}
