package com.ixlaren.drop.ui.control.toys

/** Taps on the toy controls: scan for toys, connect one by key, or turn
 * Bluetooth on.
 */
sealed interface ToyTap {
    /**
     * As data objects, these equal only themselves and print as their names.
     */
    data object Scan : ToyTap

    data class Connect(val key: String) : ToyTap

    data object BluetoothOn : ToyTap
}
