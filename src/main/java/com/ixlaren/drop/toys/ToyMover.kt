package com.ixlaren.drop.toys

/** A toy mover; [source] classifies where it comes from. */
data class ToyMover(
    val id: String,
    val name: String,
    val source: MoverSource,
)
