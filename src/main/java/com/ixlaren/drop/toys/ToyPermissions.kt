package com.ixlaren.drop.toys

/** The steps toward using toys that can need the user. */
object ToyPermissions {
    enum class Step { Unlock }
}
