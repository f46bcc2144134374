package com.ixlaren.drop.core.model

/** A named zone of the profile: a rectangle in screen fractions (0..1). */
typealias Zone = DropRect
