package com.example.chessapp.presence

import com.example.chessapp.network.TransportType

/** Узел, обнаруженный по радио рядом. */
data class DiscoveredPeer(
    val fingerprint: String,
    val name: String,
    val transport: TransportType,
    val address: String,
    val lastSeenAt: Long,
)
