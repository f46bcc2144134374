package com.ixlaren.drop.toys

/** How a toy device is reached. */
enum class ToyVia { Bluetooth, Serial, Dongle, Intiface, Sim }
