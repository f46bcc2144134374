package com.ixlaren.drop.toys

/** A toy device with its supported kinds, battery level and connection state. */
data class ToyDevice(
    val key: String,
    val name: String,
    val kinds: List<ToyKind>,
    val battery: Int?,
    val connected: Boolean,
    val via: ToyVia,
    val known: Boolean,
)
