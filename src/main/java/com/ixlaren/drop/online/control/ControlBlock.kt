/*
 * A data class with a custom hash and string form that lists the subject first.
 */
package com.ixlaren.drop.online.control

data class ControlBlock(val createdAt: Long, val subject: String) {
    /**
     * Hashes the same two fields that equality compares, so blocks that are equal also hash
     * equally.
     */
    override fun hashCode(): Int = subject.hashCode() * 31 + createdAt.hashCode()

    override fun toString(): String = "ControlBlock(subject=$subject, createdAt=$createdAt)"
}
