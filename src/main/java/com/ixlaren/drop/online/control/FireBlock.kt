package com.ixlaren.drop.online.control

/** Why an effect can't be fired remotely on this device. */
enum class FireBlock { HighRisk, LocalOnly, UnlockUnavailable }
